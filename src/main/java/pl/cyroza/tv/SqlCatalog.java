/*
 * Serves a read-only, encrypted channel catalog stored in SQLite as lazily paged lists. The
 * constructor unseals the catalog key and metadata and loads per-section counts from stats. Group
 * lists and Rows then page through index tables such as stats, entries, shows and show_groups,
 * while each Channel's text fields come from decrypted blocks that are cached in a small LRU. A
 * text search first writes matching entry numbers into a temporary scratch database that the
 * returned Rows owns. A use count decides when the database closes, and a retired catalog deletes
 * its file once the last user closes it.
 */
package pl.cyroza.tv;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

final class SqlCatalog implements AutoCloseable {
    final File file, cacheDir;
    final SQLiteDatabase db;
    final byte[] key;
    final boolean portal;
    final String source, guide;
    final long expiry;
    final int total, seriesCount;
    /**
     * Holds up to 12 SeriesMetadata values keyed by string; nothing in this class reads or writes
     * it.
     */
    final LruCache<String, SeriesMetadata> detailsCache = new LruCache<>(12);
    /**
     * Indexed by Section ordinal: the sum of stats.total per section, and below it the number of
     * stats rows (groups) per section.
     */
    private final int[] totals = new int[Catalog.Section.values().length];
    private final int[] groupCounts = new int[totals.length];
    /**
     * Decrypted blocks keyed by block id, each an array of 7-string rows; only the 3 most recently
     * used blocks are kept.
     */
    private final LruCache<Integer, String[][]> blocks = new LruCache<>(3);
    private final boolean extended;
    private final boolean hasTextIndex;
    /**
     * Starts at 1 for the creator's reference; acquire adds one, close removes one, and the
     * database closes when this reaches 0.
     */
    private int users = 1;
    private boolean retired;

    SqlCatalog(File file, File cacheDir, AppData data) throws Exception {
        this.file = file;
        this.cacheDir = cacheDir;
        // The database is opened read-only, and on any failure below it is closed before the error
        // is rethrown so no handle leaks.
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            try (Cursor cursor = db.rawQuery("SELECT sealed FROM meta", null)) {
                if (!cursor.moveToFirst()) throw new IOException("Invalid catalog");
                // The meta row's sealed text is unsealed by AppData into JSON holding the base64
                // block key and the catalog settings; an empty meta table fails as an invalid
                // catalog.
                JSONObject sealed = new JSONObject(data.unseal(cursor.getString(0)));
                key = Base64.decode(sealed.getString("key"), Base64.NO_WRAP);
                portal = sealed.optBoolean("portal", false);
                source = sealed.getString("source");
                guide = sealed.getString("guide");
                expiry = sealed.getLong("expiry");
            }
            // The section number in stats is used directly as an index into totals and
            // groupCounts, so it must be a valid Section ordinal; a section with no stats rows
            // keeps 0 in both.
            try (Cursor cursor = db.rawQuery("SELECT sec,sum(total),count(*) FROM stats GROUP BY sec", null)) {
                while (cursor.moveToNext()) {
                    totals[cursor.getInt(0)] = cursor.getInt(1);
                    groupCounts[cursor.getInt(0)] = cursor.getInt(2);
                }
            }
            // Schema version 2 or later means block rows may carry the three extra fields read in
            // block().
            extended = db.getVersion() >= 2;
            // The search_blocks table is optional; without it search scans every entry range.
            hasTextIndex = scalar(db, "SELECT count(*) FROM sqlite_master WHERE name='search_blocks'",
                    null) > 0;
            total = size(Catalog.Section.ALL, Catalog.ALL_GROUP);
            seriesCount = scalar(db, "SELECT count(*) FROM shows", null);
        } catch (Exception error) {
            db.close();
            throw error;
        }
    }

    /**
     * Returns a SQL filter on the entries table for a section; LIVE, MOVIES and SERIES compare
     * kind with the section's ordinal, and any other section falls back to "1", which matches
     * every row.
     */
    static String condition(Catalog.Section section) {
        return switch (section) {
            case LIVE, MOVIES, SERIES -> "kind=" + section.ordinal();
            case SPORT -> "sport=1";
            case CHILDREN -> "kids=1";
            case VOD -> "kind IN(1,2)";
            default -> "1";
        };
    }

    /**
     * Returns the first column of the first row as an int, or 0 when the query returns no rows.
     */
    static int scalar(SQLiteDatabase database, String sql, String[] args) {
        try (Cursor cursor = database.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns a lazy list of group names with ALL_GROUP first and the recent and favorites names
     * either right after it (MOVIES and SERIES) or at the end. For example, with 5 ordinary groups
     * in LIVE the size is 8, index 6 is recent and 7 is favorites; in MOVIES index 1 is recent, 2
     * is favorites and 3 to 7 are the groups.
     */
    List<String> groups(Catalog.Section section, String recent, String favorites) {
        int ordinary = groupCounts[section.ordinal()];
        boolean pinned = section == Catalog.Section.MOVIES || section == Catalog.Section.SERIES;
        return new AbstractList<>() {
            // Caches one 40-name window of stats rows, starting at windowOffset; -1 means nothing
            // is loaded yet.
            private int windowOffset = -1;
            private final List<String> window = new ArrayList<>();

            @Override
            public int size() {
                return ordinary + 3;
            }

            @Override
            public String get(int index) {
                if (index == 0) return Catalog.ALL_GROUP;
                if (index == (pinned ? 1 : ordinary + 1)) return recent;
                if (index == (pinned ? 2 : ordinary + 2)) return favorites;
                // For pinned sections the two fixed names sit before the groups, so shifting by 2
                // maps group positions onto 1 to ordinary, the same range the unpinned layout
                // uses.
                if (pinned) index -= 2;
                if (index < 0 || index > ordinary) throw new IndexOutOfBoundsException();
                int position = index - 1;
                // Windows start on multiples of 40; for position 85 the offset is 80 and the name
                // is window entry 5.
                int sqlOffset = position / 40 * 40;
                if (windowOffset != sqlOffset) {
                    window.clear();
                    try (Cursor cursor = db.rawQuery("SELECT grp FROM stats WHERE sec=? ORDER BY first LIMIT 40 OFFSET " + sqlOffset, new String[]{section.ordinal() + ""})) {
                        while (cursor.moveToNext()) window.add(cursor.getString(0));
                    }
                    windowOffset = sqlOffset;
                }
                return window.get(position - sqlOffset);
            }

            @Override
            public int indexOf(Object value) {
                if (Catalog.ALL_GROUP.equals(value)) return 0;
                if (recent.equals(value)) return pinned ? 1 : ordinary + 1;
                if (favorites.equals(value)) return pinned ? 2 : ordinary + 2;
                // A group's index is 1 or 3 plus the number of groups in the section whose first
                // value sorts before it; a name with no stats row in the section is -1.
                if (!(value instanceof String group)
                        || SqlCatalog.this.size(section, group) == 0) return -1;
                return (pinned ? 3 : 1) + scalar(db,
                        "SELECT count(*) FROM stats WHERE sec=? AND first<(SELECT first FROM stats WHERE sec=? AND grp=?)",
                        new String[]{section.ordinal() + "", section.ordinal() + "", group});
            }
        };
    }

    /**
     * ALL_GROUP answers from the totals loaded at construction; any other group costs a query, and
     * a name with no stats row gives 0.
     */
    int size(Catalog.Section section, String group) {
        return group.equals(Catalog.ALL_GROUP) ? totals[section.ordinal()]
                : scalar(db, "SELECT total FROM stats WHERE sec=? AND grp=?",
                new String[]{section.ordinal() + "", group});
    }

    /**
     * Synchronized so only one thread decodes a block and fills the shared cache at a time. The
     * block's blob parts are joined in p order and decrypted with the catalog key and block id.
     * Each row then holds four length-prefixed UTF-8 strings; in extended catalogs a boolean flag
     * may add an int and two more strings. Missing fields stay "" and "0".
     */
    private synchronized String[][] block(int id) {
        String[][] columns = blocks.get(id);
        if (columns != null) return columns;
        try (Cursor cursor = db.rawQuery("SELECT data FROM blocks WHERE b=? ORDER BY p", new String[]{id + ""})) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (cursor.moveToNext()) bytes.write(cursor.getBlob(0));
            byte[] clear = CatalogWriter.cipher(Cipher.DECRYPT_MODE, key, id).doFinal(bytes.toByteArray());
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(clear));
            ArrayList<String[]> rows = new ArrayList<>();
            while (input.available() > 0) {
                String[] row = new String[]{"", "", "", "", "0", "", ""};
                for (int column = 0; column < 4; column++) {
                    int length = input.readInt();
                    // A negative length or one larger than the remaining bytes means the data is
                    // damaged, which is reported instead of allocating or reading past the end.
                    if (length < 0 || length > input.available()) throw new IOException();
                    byte[] value = new byte[length];
                    input.readFully(value);
                    row[column] = new String(value, StandardCharsets.UTF_8);
                }
                if (extended && input.readBoolean()) {
                    row[4] = Integer.toString(input.readInt());
                    for (int column = 5; column < 7; column++) {
                        int length = input.readInt();
                        if (length < 0 || length > input.available()) throw new IOException();
                        byte[] value = new byte[length];
                        input.readFully(value);
                        row[column] = new String(value, StandardCharsets.UTF_8);
                    }
                }
                rows.add(row);
            }
            columns = rows.toArray(new String[0][]);
            blocks.put(id, columns);
            return columns;
        } catch (Exception error) {
            // Every read or decrypt error, including IOException, surfaces as an unchecked
            // IllegalStateException so the List get methods can propagate it.
            throw new IllegalStateException("Unreadable catalog page", error);
        }
    }

    /**
     * Builds a Channel from an entries row whose block and slot are columns 4 and 5. For show rows
     * (poster true) the first value is the series column 6, and the logo is column 1 of the poster
     * entry's block row, found via columns 7 and 8, or "" when the LEFT JOIN found no poster.
     */
    private Channel row(Cursor cursor, boolean poster) {
        String[] columns = block(cursor.getInt(4))[cursor.getInt(5)];
        String logo = !poster ? columns[1] : (cursor.isNull(7) ? ""
                : block(cursor.getInt(7))[cursor.getInt(8)][1]);
        return new Channel(cursor.getString(poster ? 6 : 1), columns[0], cursor.getString(2),
                logo, columns[2], columns[3], cursor.getLong(3), Integer.parseInt(columns[4]),
                columns[5], columns[6]);
    }

    /**
     * Returns null when no entry has the given id.
     */
    Channel byId(String id) {
        try (Cursor cursor = db.rawQuery(
                "SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series FROM entries e WHERE e.id=?",
                new String[]{id})) {
            return cursor.moveToFirst() ? row(cursor, false) : null;
        }
    }

    /**
     * Finds the entry of the same seriesKey that follows the given one in season, episode, n
     * order. In the season equal to Integer.MAX_VALUE, only entries with the same episode and a
     * larger n count as next. Returns null at the end of the series.
     */
    Channel nextEpisode(String id) {
        try (Cursor cursor = db.rawQuery("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series " +
                        "FROM entries origin JOIN entries e ON e.seriesKey=origin.seriesKey " +
                        "WHERE origin.id=? AND (e.season>origin.season OR " +
                        "(e.season=origin.season AND (e.episode>origin.episode OR " +
                        "(origin.season=2147483647 AND e.episode=origin.episode AND e.n>origin.n)))) " +
                        "ORDER BY e.season,e.episode,e.n LIMIT 1",
                new String[]{id})) {
            return cursor.moveToFirst() ? row(cursor, false) : null;
        }
    }

    /**
     * Counts shows in a group through show_groups; ALL_GROUP uses the show count read at
     * construction.
     */
    int titleCount(String group) {
        return Catalog.ALL_GROUP.equals(group) ? seriesCount : scalar(db,
                "SELECT count(*) FROM show_groups WHERE grp=?", new String[]{group});
    }

    /**
     * Looks up the show row for the episode's seriesKey and returns it as a poster-style Channel,
     * or null when the id or its show is unknown.
     */
    Channel showFor(Channel episode) {
        try (Cursor cursor = db.rawQuery("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series,p.block,p.slot " +
                        "FROM shows s JOIN entries e ON e.n=s.rep LEFT JOIN entries p ON p.n=s.poster " +
                        " WHERE s.seriesKey=(SELECT seriesKey FROM entries WHERE id=?)",
                new String[]{episode.id})) {
            return cursor.moveToFirst() ? row(cursor, true) : null;
        }
    }

    /**
     * Each element is {season, number of entries}, in ascending season order.
     */
    List<int[]> seasons(String seriesKey) {
        List<int[]> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT season,count(*) FROM entries WHERE seriesKey=? GROUP BY season ORDER BY season",
                new String[]{seriesKey})) {
            while (cursor.moveToNext()) result.add(new int[]{cursor.getInt(0), cursor.getInt(1)});
        }
        return result;
    }

    /**
     * Takes an element of seasons(); its count becomes the list size, so no count query is run.
     */
    Rows season(String seriesKey, int[] season) {
        return new Rows("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series FROM entries e " +
                "WHERE e.seriesKey=? AND e.season=? ORDER BY e.episode,e.n",
                new String[]{seriesKey, Integer.toString(season[0])}, season[1], false, null, null);
    }

    Rows rows(Catalog.Section section, String group, String query, boolean poster, String seriesKey,
              boolean recentFirst) {
        return rows(section, group, query, poster, seriesKey, recentFirst, null);
    }

    Rows rows(Catalog.Section section, String group, String query, boolean poster, String seriesKey,
              boolean recentFirst, CancellationSignal cancel) {
        return rows(section, group, query, poster, seriesKey, recentFirst, cancel, null);
    }

    /**
     * Picks one of four paths: show posters with or without a title filter, entry search through
     * search(), or a plain entry listing. Bind arguments are collected in the order their
     * placeholders appear: the group, then the lower-cased seriesKey, then the needle.
     */
    Rows rows(Catalog.Section section, String group, String query, boolean poster, String seriesKey,
              boolean recentFirst, CancellationSignal cancel, Lineup lineup) {
        String where = condition(section);
        List<String> argsBuilder = new ArrayList<>();
        if (!group.equals(Catalog.ALL_GROUP)) {
            where += " AND e.grp=?";
            argsBuilder.add(group);
        }
        if (seriesKey != null) {
            where += " AND e.seriesKey=?";
            argsBuilder.add(seriesKey.toLowerCase(Locale.ROOT));
        }
        // Hidden group names are escaped with sqlEscapeString and inlined, and they hide only LIVE
        // entries; other kinds pass the filter whatever their group.
        List<String> hidden = lineup == null ? List.of() : lineup.values("hidden");
        if (!hidden.isEmpty()) {
            List<String> encoded = new ArrayList<>();
            for (String value : hidden) encoded.add(DatabaseUtils.sqlEscapeString(value));
            where += " AND (e.kind!=" + Catalog.Section.LIVE.ordinal() + " OR e.grp NOT IN ("
                    + TextUtils.join(",", encoded) + "))";
        }
        String[] args = argsBuilder.toArray(new String[0]);
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (poster) {
            // For a specific group, show_groups is joined, and its ? takes the group, the first
            // argument collected above.
            String join = group.equals(Catalog.ALL_GROUP) ? ""
                    : " JOIN show_groups g ON g.seriesKey=s.seriesKey AND g.grp=? ";
            String order = recentFirst ? "s.rankDate DESC,s.first"
                    : (join.isEmpty() ? "s.first" : "g.first");
            if (needle.isEmpty()) {
                return new Rows("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series,p.block,p.slot " +
                        "FROM shows s JOIN entries e ON e.n=s.rep LEFT JOIN entries p ON p.n=s.poster " + join +
                        "ORDER BY " + order, args, titleCount(group), true, null, null);
            }
            argsBuilder.add(needle);
            String[] matchingArgs = argsBuilder.toArray(new String[0]);
            // Show titles are matched on seriesKey containing the lower-cased query; the count
            // uses the same join and filter so it agrees with the paged query.
            int count = scalar(db, "SELECT count(*) FROM shows s " + join +
                    "WHERE instr(s.seriesKey,?)>0", matchingArgs);
            return new Rows("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series,p.block,p.slot " +
                    "FROM shows s JOIN entries e ON e.n=s.rep LEFT JOIN entries p ON p.n=s.poster " + join +
                    "WHERE instr(s.seriesKey,?)>0 ORDER BY " + order, matchingArgs, count, true, null, null);
        }
        if (!needle.isEmpty()) return search(where, argsBuilder, needle, cancel);
        String from = " FROM entries e WHERE " + where;
        // The precomputed stats total is valid only when neither a seriesKey nor a hidden filter
        // narrows the rows; otherwise a count(*) runs with the same WHERE.
        int count = seriesKey == null && hidden.isEmpty() ? size(section, group)
                : scalar(db, "SELECT count(*)" + from, args);
        String order = recentFirst ? "rankDate DESC,n"
                : seriesKey != null ? "season,episode,n"
                : lineup == null ? "n" : lineup.orderSql(group);
        return new Rows("SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series" + from + " ORDER BY " + order,
                args, count, poster, null, null);
    }

    /**
     * Writes the n of every entry matching where plus the folded-text needle into a table of a new
     * temporary database, in ascending n, so hits rowid order follows n order. The returned Rows
     * owns that database and its file and deletes them on close. The needle is appended to the
     * caller's argument list, and the two range bounds are bound after it.
     */
    private Rows search(String where, List<String> args, String needle, CancellationSignal cancel) {
        SQLiteDatabase scratch = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("results-", ".sqlite", cacheDir);
            scratch = SQLiteDatabase.openOrCreateDatabase(tempFile, null);
            // Attaching the catalog lets a single INSERT ... SELECT copy hits from cat.entries
            // without passing rows through Java.
            scratch.execSQL("ATTACH DATABASE ? AS cat", new Object[]{file.getPath()});
            scratch.execSQL("CREATE TABLE hits(entry INTEGER)");
            args.add(needle);
            String statement = "INSERT INTO hits SELECT e.n FROM cat.entries e WHERE " + where +
                    " AND instr(e.fold,?)>0 AND e.n BETWEEN ? AND ? ORDER BY e.n";
            try (SQLiteStatement insert = scratch.compileStatement(statement)) {
                for (int i = 0; i < args.size(); i++) insert.bindString(i + 1, args.get(i));
                int rangeArgument = args.size() + 1;
                // When the text index exists and the needle yields required values, only pages
                // whose bit set accepts them are scanned; otherwise every n from 1 to total is
                // scanned.
                int[] required = TextBlocks.required(needle);
                if (hasTextIndex && required.length > 0) {
                    long lower = -1;
                    long finish = 0;
                    try (Cursor cursor = db.rawQuery(
                            "SELECT page,bits FROM search_blocks ORDER BY page", null)) {
                        while (cursor.moveToNext()) {
                            if (cancel != null) cancel.throwIfCanceled();
                            // Page p covers entries from p times TextBlocks.ROWS plus 1; accepted
                            // pages are merged into one range, and finish moves to 255 past each
                            // accepted page's start.
                            long start = (long) cursor.getInt(0) * TextBlocks.ROWS + 1;
                            boolean accepted = TextBlocks.accepts(cursor.getBlob(1), required);
                            // Flush the pending range on a miss or once it already spans 8192 entries
                            if (lower >= 0 && (!accepted || start - lower >= 8192)) {
                                insertRange(insert, rangeArgument, lower, finish);
                                lower = -1;
                            }
                            if (accepted) {
                                if (lower < 0) lower = start;
                                finish = start + 255;
                            }
                        }
                    }
                    // The last range is still pending when the loop ends and must be inserted
                    // here.
                    if (lower >= 0) insertRange(insert, rangeArgument, lower, finish);
                } else {
                    // Fixed 8192-entry chunks let cancellation be checked between inserts; with a
                    // total of 20000 the ranges are 1 to 8192, 8193 to 16384 and 16385 to 20000.
                    for (long start = 1; start <= total; start += 8192) {
                        if (cancel != null) cancel.throwIfCanceled();
                        long end = Math.min(total, start + 8191);
                        insertRange(insert, rangeArgument, start, end);
                    }
                }
            }
            // Detaching leaves the scratch database holding only hits, which Rows pages by rowid.
            scratch.execSQL("DETACH DATABASE cat");
            return new Rows("", null, scalar(scratch, "SELECT count(*) FROM hits", null),
                    false, scratch, tempFile);
        } catch (Exception error) {
            if (scratch != null) scratch.close();
            if (tempFile != null) SQLiteDatabase.deleteDatabase(tempFile);
            // Runtime errors, including cancellation, pass through unchanged; checked ones are
            // wrapped after the scratch file is removed.
            if (error instanceof RuntimeException failure) throw failure;
            throw new IllegalStateException("Search failed", error);
        }
    }

    /**
     * Binds the inclusive n bounds to the last two placeholders and runs the insert once.
     */
    private static void insertRange(SQLiteStatement insert, int argument, long start, long end) {
        insert.bindLong(argument, start);
        insert.bindLong(argument + 1, end);
        insert.execute();
    }

    /**
     * Returns false once the count has reached 0, so a closed catalog cannot be reopened by a late
     * caller.
     */
    synchronized boolean acquire() {
        if (users == 0) return false;
        users++;
        return true;
    }

    /**
     * Drops the creator's reference and marks the file for deletion, which happens when the last
     * user closes.
     */
    synchronized void retire() {
        retired = true;
        close();
    }

    @Override
    public synchronized void close() {
        // Only the call that brings the count to 0 releases the database, clears cached blocks
        // and, if retired, deletes the file.
        if (--users != 0) return;
        db.close();
        blocks.evictAll();
        if (retired) SQLiteDatabase.deleteDatabase(file);
    }

    /**
     * A fixed-size list of Channels loaded 40 at a time and cached in an LRU of 3 pages. Plain
     * rows page sql with LIMIT and OFFSET; search rows first read 40 entry numbers from the hits
     * table, then load those entries.
     */
    final class Rows extends AbstractList<Channel> implements AutoCloseable {
        final int count;
        /**
         * Passed to row() to choose the show form: series name and poster logo.
         */
        final boolean show;
        private final LruCache<Integer, List<Channel>> pages = new LruCache<>(3);
        final String sql;
        final String[] args;
        final SQLiteDatabase matches;
        final File temp;
        private static final int PAGE = 40;
        Rows(String sql, String[] args, int count, boolean show, SQLiteDatabase matches, File temp) {
            this.sql = sql; this.args = args; this.count = count; this.show = show;
            this.matches = matches; this.temp = temp;
        }

        @Override
        public int size() {
            return count;
        }

        @Override
        public synchronized Channel get(int index) {
            if (index < 0 || index >= count) throw new IndexOutOfBoundsException();
            // Pages start on multiples of PAGE; index 85 loads or reuses the page at 80 and
            // returns its element 5.
            int start = index / PAGE * PAGE;
            List<Channel> loaded = pages.get(start);
            if (loaded == null) {
                loaded = new ArrayList<>(PAGE);
                String page = sql + " LIMIT " + PAGE + " OFFSET " + start;
                List<String> numbers = new ArrayList<>();
                if (matches != null) {
                    // Hits rowids start at 1, so rowid greater than start selects exactly the
                    // matches for indexes start to start plus 39.
                    try (Cursor cursor = matches.rawQuery("SELECT entry FROM hits " +
                            "WHERE rowid>? ORDER BY rowid LIMIT " + PAGE, new String[]{start + ""})) {
                        while (cursor.moveToNext()) numbers.add(Long.toString(cursor.getLong(0)));
                    }
                    page = "SELECT e.n,e.title,e.grp,e.added,e.block,e.slot,e.series " +
                            "FROM entries e WHERE n IN(" + TextUtils.join(",", numbers) + ") ORDER BY n";
                }
                try (Cursor cursor = db.rawQuery(page, args)) {
                    if (matches == null) {
                        while (cursor.moveToNext()) loaded.add(row(cursor, show));
                    } else {
                        Map<String, Channel> byNumber = new HashMap<>();
                        while (cursor.moveToNext()) byNumber.put(cursor.getString(0), row(cursor, show));
                        // The IN query returns entries by n, so results are mapped by number
                        // string and re-emitted in hits order.
                        for (String number : numbers) loaded.add(byNumber.get(number));
                    }
                }
                pages.put(start, loaded);
            }
            return loaded.get(index - start);
        }

        @Override
        public void close() {
            // Only search-backed lists own a scratch database; the isOpen check makes a second
            // close do nothing.
            if (matches != null && matches.isOpen()) {
                matches.close();
                SQLiteDatabase.deleteDatabase(temp);
            }
        }
    }
}
