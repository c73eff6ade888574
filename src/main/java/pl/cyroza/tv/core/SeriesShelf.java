package pl.cyroza.tv.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Układ seriali od najnowszych oraz ich czasy wejścia do biblioteki. */
public final class SeriesShelf {
    public final List<Channel> latest;
    public final Map<String, Catalog.Show> byCover;
    private final Map<String, Long> byTitle;
    private final long[] dates;

    public SeriesShelf(List<Channel> entries, SeriesShelf old, long fallback,
            long[] storedDates) {
        List<Catalog.Show> shows = Catalog.shows(entries);
        if (storedDates != null && storedDates.length != shows.size()) {
            throw new IllegalArgumentException("Invalid series index");
        }
        dates = new long[shows.size()];
        byTitle = new HashMap<>();
        Map<String, Catalog.Show> covers = new HashMap<>();
        for (int position = 0; position < shows.size(); position++) {
            Catalog.Show show = shows.get(position);
            String key = key(show);
            long date = 0;
            for (Channel episode : show.episodes) {
                if (episode.addedAt > 0 && (date == 0 || episode.addedAt < date)) {
                    date = episode.addedAt;
                }
            }
            if (storedDates != null) date = storedDates[position];
            else if (date == 0 && old != null) {
                Long previous = old.byTitle.get(key);
                if (previous == null) date = fallback;
                else date = previous;
            }
            dates[position] = date;
            byTitle.put(key, date);
            covers.put(show.representative.id, show);
        }
        Collections.sort(shows, (a, b) -> Long.compare(byTitle.get(key(b)), byTitle.get(key(a))));
        List<Channel> sorted = new ArrayList<>(shows.size());
        for (Catalog.Show show : shows) sorted.add(show.representative);
        latest = Collections.unmodifiableList(sorted);
        byCover = Collections.unmodifiableMap(covers);
    }

    public long dateAt(int position) {
        return dates[position];
    }

    private static String key(Catalog.Show show) {
        return show.group + '\u0000' + show.title.toLowerCase(Locale.ROOT);
    }
}
