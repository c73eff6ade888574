package pl.cyroza.tv.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Filmy wraz z momentem ich dodania do playlisty.
 *
 * Daty pochodzą od dostawcy (`addedAt`) albo z lokalnie zapamiętanego
 * pierwszego pojawienia się pozycji.
 */
public final class MovieShelf {
    private final List<Channel> films;
    private final long[] dates;

    /** Najnowsze na górze. */
    public final List<Channel> latest;

    /**
     * The films and dates are stored as given and read as parallel arrays, so both must have the
     * same length.
     */
    private MovieShelf(List<Channel> films, long[] dates) {
        this.films = films;
        this.dates = dates;
        List<Integer> order = new ArrayList<>(dates.length);
        for (int index = 0; index < dates.length; index++) order.add(index);
        // Indices are sorted newest first. The sort is stable, so equal dates keep their playlist
        // order.
        Collections.sort(order, (left, right) ->
                Long.compare(dates[right], dates[left]));
        List<Channel> ranked = new ArrayList<>(order.size());
        for (int index : order) ranked.add(films.get(index));
        latest = Collections.unmodifiableList(ranked);
    }

    /** Budowanie z już ustalonych dat. */
    public static MovieShelf fromDates(List<Channel> films, long[] dates) {
        return new MovieShelf(films, dates);
    }

    /** Odtwarza daty z par (indeks, data) zapisanych przez {@link #runs()}. */
    public static MovieShelf restore(List<Channel> films, JSONArray serializedRuns) {
        // Each stored pair sets the date for its index and for all later indices until the next
        // pair. The pairs must be in ascending index order.
        long[] dates = new long[films.size()];
        long fallback = 0L;
        int cursor = 0;
        for (int index = 0; index < dates.length; index++) {
            // A trailing index without its date is ignored.
            if (serializedRuns != null && cursor + 1 < serializedRuns.length()
                    && serializedRuns.optInt(cursor, -1) == index) {
                fallback = serializedRuns.optLong(cursor + 1, 0L);
                cursor += 2;
            }
            // A date from the provider overrides the stored one.
            dates[index] = films.get(index).addedAt > 0
                    ? films.get(index).addedAt : fallback;
        }
        return new MovieShelf(films, dates);
    }

    /**
     * Zachowuje poprzednie daty po identyfikatorze pozycji; daty nadane przez dostawcę
     * mają pierwszeństwo, a nowe pozycje dostają moment tego odczytu.
     */
    public static MovieShelf update(List<Channel> films, MovieShelf previous, long readAt) {
        // With no history, undated films get 0, not readAt.
        if (previous == null) return restore(films, null);
        Map<String, Long> known = new HashMap<>();
        for (int i = 0; i < previous.dates.length; i++) {
            known.put(previous.films.get(i).id, previous.dates[i]);
        }
        long[] dates = new long[films.size()];
        for (int i = 0; i < dates.length; i++) {
            Channel film = films.get(i);
            Long remembered = known.get(film.id);
            dates[i] = film.addedAt > 0 ? film.addedAt
                    : remembered != null ? remembered : readAt;
        }
        return new MovieShelf(films, dates);
    }

    public long dateAt(int index) { return dates[index]; }

    /** Zapisuje daty jako pary (indeks, data) tylko tam, gdzie data się zmienia. */
    public JSONArray runs() {
        JSONArray serialized = new JSONArray();
        // Starting from 0 matches the fallback in restore, so leading zero dates are written as
        // nothing. Dates [0,0,5,5,7] become [2,5,4,7].
        long previous = 0L;
        for (int index = 0; index < dates.length; index++) {
            if (dates[index] != previous) {
                serialized.put(index);
                serialized.put(dates[index]);
                previous = dates[index];
            }
        }
        return serialized;
    }
}
