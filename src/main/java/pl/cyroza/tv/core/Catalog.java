package pl.cyroza.tv.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Umieszcza kanały w stałych sekcjach bez łączenia wpisów o podobnych nazwach. */
public final class Catalog {
    public enum Section { LIVE, MOVIES, SERIES, SPORT, CHILDREN, VOD, ALL }
    public static final String ALL_GROUP = "\u0000all";
    private static final Pattern EPISODE = Pattern.compile(
            "(?iu)^(.*?)\\s*[ ._\\-]*S(\\d{1,3})\\s*[ ._\\-]*E(\\d{1,4})(?:\\b.*)?$");
    private static final Pattern EPISODE_X = Pattern.compile(
            "(?iu)^(.*?)\\s+(\\d{1,3})x(\\d{1,4})(?:\\b.*)?$");
    // Słowne oznaczenie sezonu i odcinka w kilku językach.
    private static final Pattern LONG_EPISODE = Pattern.compile(
            "(?iu)^(.+?)[ ._–|:-]+(?:sezon|season|staffel|saison)\\s*"
          + "(\\d{1,3})[ ._–|:-]*(?:odcinek|odc\\.?|episode|ep\\.?|folge|épisode)\\s*"
          + "(\\d{1,4})\\b.*$");
    private static final Pattern LANGUAGE = Pattern.compile(
            "(?iu)^(?:(?:\\[(?:PL|EN|UK|US|DE|FR)\\]|\\|?(?:PL|EN|UK|US|DE|FR)\\s*[|:])\\s*)+");

    /** Znajduje oznaczenie odcinka w dowolnym miejscu nazwy. */
    private static final Pattern EPISODE_MARKER = Pattern.compile(
            "(?iu)(?:"
          + "S\\d{1,3}[ ._–-]*E\\d{1,4}"
          + "|(?<!\\d)\\d{1,3}x\\d{1,4}"
          + "|(?:sezon|season|staffel|saison)\\s*\\d{1,3}"
          + "[ ._–|:-]*(?:odcinek|odc\\.?|episode|ep\\.?|folge|épisode)\\s*\\d{1,4}"
          + ")(?=$|[^\\p{L}\\d])");

    /** Zwraca część nazwy po rozpoznanym oznaczeniu, np. tytuł odcinka po «S01E01». */
    public static String episodeSubtitle(String name) {
        Matcher matcher = EPISODE_MARKER.matcher(name);
        return matcher.find()
                ? name.substring(matcher.end())
                      .replaceFirst("^[\\s:._|•–—-]+", "").trim()
                : "";
    }

    public static final class EpisodeInfo {
        public final String title; public final int season; public final int episode;
        EpisodeInfo(String title, int season, int episode) {
            this.title = title; this.season = season; this.episode = episode;
        }
    }

    public static final class Show {
        public final String title;
        public final String group;
        public final List<Channel> episodes;
        public final Channel representative;
        public Show(String title, String group, List<Channel> episodes) {
            this.title = title; this.group = group;
            this.episodes = Collections.unmodifiableList(episodes);
            this.representative = episodes.get(0);
        }
    }

    public static final Catalog EMPTY = new Catalog(Collections.emptyList());

    private final EnumMap<Section, Map<String, List<Channel>>> groups =
            new EnumMap<>(Section.class);
    private final Map<String, Channel> byId = new HashMap<>();
    public final List<Channel> all;

    public Catalog(List<Channel> channels) {
        all = Collections.unmodifiableList(new ArrayList<>(channels));
        for (Section section : Section.values()) {
            Map<String, List<Channel>> map = new LinkedHashMap<>();
            map.put(ALL_GROUP, new ArrayList<>()); groups.put(section, map);
        }
        for (Channel item : all) {
            byId.put(item.id, item);
            Section section = classify(item);
            add(Section.ALL, item); add(section, item);
            if (section != Section.LIVE) add(Section.VOD, item);
            String group = item.group.toLowerCase(Locale.ROOT);
            if (section == Section.LIVE && (group.contains("sport") || group.contains("ppv")
                    || group.contains("football"))) add(Section.SPORT, item);
            if (group.contains("dzieci") || group.contains("kids")
                    || group.contains("bajki") || group.contains("children")) {
                add(Section.CHILDREN, item);
            }
        }
        for (Map<String, List<Channel>> map : groups.values()) {
            for (Map.Entry<String, List<Channel>> entry : map.entrySet()) {
                entry.setValue(Collections.unmodifiableList(entry.getValue()));
            }
        }
    }

    public static Section classify(Channel item) {
        return classify(item, false);
    }

    public static Section classify(Channel item, boolean legacyOnly) {
        String path = "";
        try {
            String uriPath = URI.create(item.url).getPath();
            if (uriPath != null) path = uriPath.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) {
        }
        if (path.startsWith("/series/")) return Section.SERIES;
        if (path.startsWith("/movie/")) return Section.MOVIES;
        if (path.startsWith("/live/")) return Section.LIVE;
        String name = item.name;
        if ((legacyOnly
                ? legacyEpisodeInfo(name) : episodeInfo(name)) != null) return Section.SERIES;
        if (path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".avi")
                || path.endsWith(".webm") || path.endsWith(".mov")) return Section.MOVIES;
        return Section.LIVE;
    }

    private void add(Section section, Channel item) {
        Map<String, List<Channel>> map = groups.get(section);
        map.get(ALL_GROUP).add(item);
        List<Channel> list = map.get(item.group);
        if (list == null) { list = new ArrayList<>(); map.put(item.group, list); }
        list.add(item);
    }

    public List<String> groups(Section section) {
        return Collections.unmodifiableList(
                new ArrayList<>(groups.get(section).keySet()));
    }

    public List<Channel> items(Section section, String group) {
        List<Channel> result = groups.get(section).get(group);
        return result == null ? Collections.emptyList() : result;
    }

    public int count(Section section) { return items(section, ALL_GROUP).size(); }
    public Channel byId(String id) { return byId.get(id); }

    public List<Channel> favorites(Set<String> ids) {
        List<Channel> result = new ArrayList<>();
        for (String id : ids) { Channel item = byId.get(id); if (item != null) result.add(item); }
        return result;
    }

    /** Przeszukuje nazwę i grupę pozycji z podanej listy. */
    public static List<Channel> search(List<Channel> source, String query) {
        String normalized = query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return source;
        List<Channel> result = new ArrayList<>();
        for (Channel item : source) {
            if (item.name.toLowerCase(Locale.ROOT).contains(normalized)
                    || item.group.toLowerCase(Locale.ROOT).contains(normalized)) {
                result.add(item);
            }
        }
        return result;
    }

    public static String seriesTitle(String name) {
        return seriesTitle(name, episodeInfo(name));
    }

    public static String seriesTitle(String name, EpisodeInfo info) {
        String title = (info == null ? name : info.title).trim();
        title = LANGUAGE.matcher(title).replaceFirst("").trim();
        return title.isEmpty() ? (info == null ? name : info.title) : title;
    }

    /** Rozpoznaje zarówno S01E02/1x02, jak i formy słowne. */
    public static EpisodeInfo episodeInfo(String name) {
        EpisodeInfo legacy = legacyEpisodeInfo(name);
        if (legacy != null) return legacy;
        Matcher longMatch = LONG_EPISODE.matcher(name);
        return longMatch.matches()
                ? new EpisodeInfo(longMatch.group(1).trim(),
                        Integer.parseInt(longMatch.group(2)),
                        Integer.parseInt(longMatch.group(3)))
                : null;
    }

    public static EpisodeInfo legacyEpisodeInfo(String name) {
        Matcher match = EPISODE.matcher(name);
        if (!match.matches()) match = EPISODE_X.matcher(name);
        if (!match.matches()) return null;
        String title = match.group(1).trim();
        int end = title.length();
        while (end > 0 && " ._-".indexOf(title.charAt(end - 1)) >= 0) end--;
        if (end == 0) return null;
        return new EpisodeInfo(title.substring(0, end), Integer.parseInt(match.group(2)),
                Integer.parseInt(match.group(3)));
    }

    /** Łączy epizody w tytuły; film bez sezonu/odcinka zostaje osobnym «tytułem». */
    public static List<Show> shows(List<Channel> source) {
        Map<String, List<Channel>> byKey = new LinkedHashMap<>();
        Map<String, String> titles = new HashMap<>();
        for (Channel item : source) {
            EpisodeInfo info = episodeInfo(item.name);
            String title = info == null ? item.name : info.title;
            String key = item.group + '\u0000' + title.toLowerCase(Locale.ROOT);
            List<Channel> episodes = byKey.get(key);
            if (episodes == null) {
                episodes = new ArrayList<>(); byKey.put(key, episodes); titles.put(key, title);
            }
            episodes.add(item);
        }
        List<Show> result = new ArrayList<>();
        for (Map.Entry<String, List<Channel>> entry : byKey.entrySet()) {
            List<Channel> episodes = entry.getValue();
            Collections.sort(episodes, (left, right) -> {
                EpisodeInfo a = episodeInfo(left.name);
                EpisodeInfo b = episodeInfo(right.name);
                if (a != null && b != null) {
                    int season = Integer.compare(a.season, b.season);
                    return season == 0 ? Integer.compare(a.episode, b.episode) : season;
                }
                return a == null ? (b == null ? 0 : 1) : -1;
            });
            result.add(new Show(titles.get(entry.getKey()), episodes.get(0).group, episodes));
        }
        return result;
    }
}
