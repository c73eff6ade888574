/*
 * Keeps a per-account series directory, downloaded as a JSON array, in an SQLite file in the app
 * cache so that titles can be matched to series ids and posters. candidate() starts a background
 * build when the account's refresh stamp is stale and no scan is running. It then queries the
 * shows table, waiting on this object's monitor while publish() commits batches and notifies. Scan
 * objects in running, guarded by the same monitor, pass completion and errors to waiters. known()
 * and remember() keep confirmed channel matches in a separate table.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import pl.cyroza.tv.core.Channel;

final class SeriesIndex extends SQLiteOpenHelper {
    /**
     * Milliseconds in a day: one day is the freshness limit, seven days the cutoff for old
     * snapshots and ninety days the expiry for stored matches.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private final AppData data;
    /**
     * Scans in progress, keyed by account. They are read and changed only while holding this
     * object's monitor, so each account has at most one build thread at a time.
     */
    private final Map<String, Scan> running = new HashMap<>();

    SeriesIndex(Context context, AppData data) {
        super(context, new File(context.getCacheDir(), "series-directory.db").getPath(), null, 1);
        this.data = data;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each shows row carries the stamp of the build that wrote it and artBlock, which points
        // at the artwork row holding its poster.
        db.execSQL("CREATE TABLE shows(account TEXT,name TEXT,id TEXT,stamp INTEGER,artBlock INTEGER,PRIMARY KEY(account,name,id))");
        // Each artwork value is an encrypted JSON object that maps series id to cover URL for one
        // published block.
        db.execSQL("CREATE TABLE artwork(account TEXT,stamp INTEGER,block INTEGER,value BLOB,PRIMARY KEY(account,stamp,block))");
        db.execSQL("CREATE TABLE refresh(account TEXT PRIMARY KEY,stamp INTEGER)");
        db.execSQL("CREATE TABLE matched(account TEXT,entry TEXT,id TEXT,stamp INTEGER,PRIMARY KEY(account,entry))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so any version change fails instead of migrating.
        throw new IllegalStateException("Unknown index version");
    }

    private String account(URI api) {
        return Channel.stableId(api.toString());
    }

    String known(URI api, Channel channel) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM matched WHERE account=? AND entry=?",
                new String[] { account(api), channel.id })) {
            // An empty string means no match has been stored for this channel.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    void remember(URI api, Channel channel, String id) {
        // INSERT OR REPLACE overwrites the earlier id for the same account and channel. The stamp
        // drives the 90-day expiry in build().
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO matched VALUES(?,?,?,?)",
                new Object[] { account(api), channel.id, id, System.currentTimeMillis() });
    }

    /**
     * Returns the first id whose name equals title exactly and that is not in rejected, or an
     * empty string. While a scan for the account runs, the call blocks until a match appears or
     * the scan ends.
     */
    String candidate(URI api, String title, Set<String> rejected) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        String account = account(api);
        Scan current;
        synchronized (this) {
            current = running.get(account);
            boolean fresh;
            try (Cursor cursor = db.rawQuery("SELECT stamp FROM refresh WHERE account=?",
                    new String[] { account })) {
                // A missing refresh row counts as stale.
                fresh = cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(0) < DAY;
            }
            // Start a background rebuild when the index is stale and none is in progress.
            if (!fresh && current == null) {
                current = new Scan();
                running.put(account, current);
                Scan scan = current;
                // The thread shares this database handle and holds its own reference to scan, so
                // it still finishes the right Scan after running is changed.
                new Thread(() -> build(api, account, db, scan), "Monster series index").start();
            }
            // Look for a match; while a scan is running, wait for further batches to arrive.
            while (true) {
                // Newer snapshots sort first, so during a rebuild the fresh rows win over old ones
                // that remain until cleanup. id sorts as text, for example "10" before "9".
                try (Cursor cursor = db.rawQuery(
                        "SELECT id FROM shows WHERE account=? AND name=? ORDER BY stamp DESC,id",
                        new String[] { account, title })) {
                    while (cursor.moveToNext()) {
                        if (!rejected.contains(cursor.getString(0))) return cursor.getString(0);
                    }
                }
                if (current == null || current.done) break;
                // wait() releases the monitor so publish() and build() can notify. There is no
                // timeout, so progress depends on build() always setting done.
                wait();
            }
            // A scan error is rethrown only when no row matched; rows already stored are still
            // searched first.
            if (current != null && current.error != null) throw current.error;
            return "";
        }
    }

    String poster(URI api, String title, String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT a.value FROM shows s JOIN artwork a ON a.account=s.account AND a.stamp=s.stamp AND a.block=s.artBlock WHERE s.account=? AND s.name=? AND s.id=?",
                new String[] { account(api), title, id })) {
            // An empty string is returned when the join finds no row, which happens when the
            // show's block held no covers, or when the id is missing from the block's JSON.
            return !cursor.moveToFirst() ? "" : new JSONObject(data.decrypt(cursor.getBlob(0))).optString(id);
        }
    }

    private void publish(SQLiteDatabase db, String account, long stamp, int block,
            List<String[]> batch) throws Exception {
        if (batch.isEmpty()) return;
        JSONObject posters = new JSONObject();
        // Each item is {name, id, cover}, and only non-empty covers are stored, keyed by id.
        for (String[] item : batch) if (!item[2].isEmpty()) posters.put(item[1], item[2]);
        // A block with no covers writes no artwork row.
        byte[] artwork = posters.length() == 0 ? null : data.encrypt(posters.toString());
        db.beginTransaction();
        try (SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO shows VALUES(?,?,?,?,?)")) {
            if (artwork != null) db.execSQL("INSERT OR REPLACE INTO artwork VALUES(?,?,?,?)",
                    new Object[] { account, stamp, block, artwork });
            // Account, stamp and block are the same for the whole batch, so they are bound once
            // and the loop rebinds only name and id.
            insert.bindLong(5, block);
            insert.bindString(1, account);
            insert.bindLong(4, stamp);
            for (String[] item : batch) {
                insert.bindString(2, item[0]);
                insert.bindString(3, item[1]);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Cleared because build() keeps adding to the same list.
        batch.clear();
        // Wake callers waiting in candidate() for new rows.
        synchronized (this) {
            notifyAll();
        }
    }

    private void build(URI api, String account, SQLiteDatabase db, Scan scan) {
        long stamp = System.currentTimeMillis();
        try {
            // The suffix begins with "&", so the API URI is expected to already carry a query
            // string.
            HttpURLConnection connection = SeriesMetadata.open(api + "&action=get_series");
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                List<String[]> batch = new ArrayList<>(128);
                int blocks = 0;
                int published = 0;
                reader.beginArray();
                while (reader.hasNext()) {
                    String name = "";
                    String id = "";
                    String cover = "";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        JsonToken token = reader.peek();
                        // Only string or number values are read, and nextString returns numbers as
                        // text. A null or nested value is skipped and leaves the default empty
                        // string.
                        if (("name".equals(field) || "series_id".equals(field) || "cover".equals(field))
                                && (token == JsonToken.STRING || token == JsonToken.NUMBER)) {
                            if ("name".equals(field)) name = SeriesMetadata.title(reader.nextString());
                            else if ("series_id".equals(field)) id = reader.nextString();
                            else cover = reader.nextString();
                        } else reader.skipValue();
                    }
                    reader.endObject();
                    // Entries need a name and an all-digit id. Others are dropped but still
                    // counted by published.
                    if (!name.isEmpty() && id.matches("[0-9]+")) {
                        // An overlong cover is discarded while the entry itself is kept.
                        if (cover.length() > 2048) cover = "";
                        batch.add(new String[] { name, id, cover });
                    }
                    // Flush after the first entry so waiting lookups can start early, then in blocks of 128.
                    if (++published == 1 || batch.size() >= 128) {
                        publish(db, account, stamp, blocks++, batch);
                    }
                }
                reader.endArray();
                // The remainder takes the current block number without incrementing it.
                publish(db, account, stamp, blocks, batch);
            } finally {
                connection.disconnect();
            }
            db.beginTransaction();
            try {
                // Removes this account's earlier snapshots and any account's rows older than a
                // week. With stamp 10 days after a foreign row's stamp, that row goes.
                long old = stamp - 7L * DAY;
                db.execSQL("DELETE FROM shows WHERE (account=? AND stamp!=?) OR stamp<?",
                        new Object[] { account, stamp, old });
                db.execSQL("DELETE FROM artwork WHERE (account=? AND stamp!=?) OR stamp<?",
                        new Object[] { account, stamp, old });
                db.execSQL("DELETE FROM matched WHERE stamp<?", new Object[] { stamp - 90L * DAY });
                // The refresh stamp is written only after a complete download, so a failed scan
                // leaves the index stale and the next candidate() starts again.
                db.execSQL("INSERT OR REPLACE INTO refresh VALUES(?,?)",
                        new Object[] { account, stamp });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            synchronized (this) {
                scan.error = null;
                scan.done = true;
                running.remove(account);
                notifyAll();
            }
        } catch (Exception error) {
            synchronized (this) {
                // Rows published before the failure stay and can still match.
                scan.error = error;
                scan.done = true;
                running.remove(account);
                notifyAll();
            }
        } catch (Throwable error) {
            // Non-Exception throwables also mark the scan done so waiters wake, and are then
            // rethrown on the build thread.
            synchronized (this) {
                scan.error = null;
                scan.done = true;
                running.remove(account);
                notifyAll();
            }
            throw error;
        }
    }

    /**
     * Written and read only under SeriesIndex's monitor.
     */
    private static final class Scan {
        Exception error;
        boolean done;
    }
}
