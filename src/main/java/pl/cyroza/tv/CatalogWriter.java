/*
 * Builds a new SQLite catalog from playlist entries. Each accepted entry gets a searchable row in
 * entries, while its URL, logo, MIME type, tvg id and optional details are serialized into a block
 * buffer, AES-GCM encrypted under a key generated per writer, and stored in chunks in blocks;
 * search bitmaps go to search_blocks. The constructor opens a transaction, add commits every 2048
 * entries, finish writes the remainder and builds derived tables and indexes, and close ends any
 * open transaction.
 */
package pl.cyroza.tv;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;
import pl.cyroza.tv.core.PlaylistParser;

final class CatalogWriter implements PlaylistParser.Sink, AutoCloseable {
    /**
     * update receives the running entry count; bytes defaults to doing nothing.
     */
    interface Progress { default void bytes(long read, long total) {} void update(int items); }
    private static final int CHUNK_BYTES = 192 * 1024;
    final SQLiteDatabase db;
    final byte[] key;
    private final SQLiteStatement insert, part;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream fields = new DataOutputStream(buffer);
    private final TextBlocks textIndex = new TextBlocks();
    private final Progress progress;
    /**
     * block numbers the encrypted group being filled, slot is the next position in it, and count
     * totals accepted entries since the last reset.
     */
    private int block, slot, count;

    CatalogWriter(File file, Progress progress) throws Exception {
        this.progress = progress;
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey().getEncoded();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.setVersion(2);
        db.execSQL("CREATE TABLE entries(n INTEGER PRIMARY KEY,id TEXT UNIQUE NOT NULL," +
            "title TEXT NOT NULL,grp TEXT NOT NULL,fold TEXT NOT NULL,kind INTEGER NOT NULL,sport INTEGER,kids INTEGER," +
            "series TEXT,seriesKey TEXT,season INTEGER,episode INTEGER,added INTEGER,rankDate INTEGER,block INTEGER,slot INTEGER,artKey TEXT)");
        db.execSQL("CREATE TABLE blocks(b INTEGER,p INTEGER,data BLOB,PRIMARY KEY(b,p))");
        db.execSQL("CREATE TABLE meta(sealed TEXT)");
        db.execSQL("CREATE TABLE search_blocks(page INTEGER PRIMARY KEY,bits BLOB)");
        // OR IGNORE drops rows whose id already exists, which add reports as false.
        insert = db.compileStatement("INSERT OR IGNORE INTO entries(id,title,grp,fold,kind,sport,kids," +
            "series,seriesKey,season,episode,added,rankDate,block,slot,artKey) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        part = db.compileStatement("INSERT INTO blocks VALUES(?,?,?)");
        // Stays open across add calls; finish commits it, and close ends any that remains without
        // marking success.
        db.beginTransaction();
    }

    private void saveTextBlock() {
        // The page is that of the latest entry: with count equal to ROWS it is page 0, and a
        // partial last page saved by finish gets the next number.
        db.execSQL("INSERT INTO search_blocks VALUES(?,?)", new Object[]{(count - 1) / TextBlocks.ROWS, textIndex.bits});
        textIndex.clear();
    }

    static Cipher cipher(int mode, byte[] key, int block) throws Exception {
        byte[] iv = new byte[12];
        // The nonce is eight zero bytes then the block number big-endian, so block 258 ends in
        // 0x01 0x02. Because block only ever increases, even across reset, no nonce repeats under
        // one writer's key.
        for (int shift = 0; shift < 4; shift++) iv[11 - shift] = (byte) (block >>> (shift * 8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    static void string(DataOutputStream out, String value) throws IOException {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // A four-byte big-endian length, then the UTF-8 bytes: "é" writes length 2.
        out.writeInt(data.length);
        out.write(data);
    }

    private void flush() throws IOException {
        if (slot == 0) return;
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, block).doFinal(buffer.toByteArray());
            // The ciphertext includes the 16-byte GCM tag and is split into CHUNK_BYTES parts
            // numbered from 0: 400000 bytes give parts of 196608, 196608 and 6784. A single-part
            // result is stored without copying.
            for (int offset = 0; offset < encrypted.length; offset += CHUNK_BYTES) {
                part.bindLong(1, block);
                part.bindLong(2, offset / CHUNK_BYTES);
                part.bindBlob(3, offset == 0 && encrypted.length <= CHUNK_BYTES ? encrypted : Arrays.copyOfRange(
                    encrypted, offset, Math.min(encrypted.length, offset + CHUNK_BYTES)));
                part.executeInsert();
            }
        } catch (GeneralSecurityException error) {
            // Security and other checked failures become IOException; runtime failures are
            // rethrown unchanged.
            throw new IOException(error);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException(error);
        }
        // Counters advance only after every part is stored, so a failed flush leaves the buffer
        // and block number as they were.
        buffer.reset();
        block++;
        slot = 0;
    }

    @Override public boolean add(Channel entry) throws IOException {
        return add(entry, entry.addedAt);
    }

    boolean add(Channel entry, long rankDate) throws IOException {
        Catalog.Section section = Catalog.classify(entry);
        String group = entry.group.toLowerCase(Locale.ROOT);
        insert.bindString(1, entry.id); insert.bindString(2, entry.name); insert.bindString(3, entry.group);
        String searchKey = entry.name.toLowerCase(Locale.ROOT) + "\n" + group;
        insert.bindString(4, searchKey);
        insert.bindLong(5, section.ordinal());
        // The sport flag is set only for LIVE entries; the kids flag applies in any section.
        insert.bindLong(6, section == Catalog.Section.LIVE && (group.contains("sport") || group.contains("football") || group.contains("ppv")) ? 1 : 0);
        insert.bindLong(7, group.contains("kids") || group.contains("dzieci") || group.contains("children") || group.contains("bajki") ? 1 : 0);
        if (section == Catalog.Section.SERIES) {
            Catalog.EpisodeInfo episode = Catalog.episodeInfo(entry.name);
            String series = Catalog.seriesTitle(entry.name, episode);
            insert.bindString(8, series); insert.bindString(9, series.toLowerCase(Locale.ROOT));
            // Episodes without parsed numbers get season Integer.MAX_VALUE and episode 0, so they
            // sort after numbered seasons.
            insert.bindLong(10, episode == null ? Integer.MAX_VALUE : episode.season); insert.bindLong(11, episode == null ? 0 : episode.episode);
        } else for (int field = 8; field <= 11; field++) insert.bindNull(field);
        // Block and slot are bound before slot advances, so they locate this entry's fields inside
        // its encrypted block.
        insert.bindLong(12, entry.addedAt); insert.bindLong(13, rankDate); insert.bindLong(14, block); insert.bindLong(15, slot);
        if (section == Catalog.Section.SERIES && !entry.logoUrl.isEmpty()) insert.bindString(16, Channel.stableId(entry.logoUrl)); else insert.bindNull(16);
        // A duplicate id inserts nothing, so no fields are written and slot and count stay
        // unchanged.
        if (insert.executeInsert() == -1) return false;
        // This order is the block format: url, logo, MIME type, tvg id, a flag, and only when
        // flagged the duration, synopsis and backdrop.
        string(fields, entry.url); string(fields, entry.logoUrl); string(fields, entry.mimeType); string(fields, entry.tvgId);
        boolean extra = entry.durationSeconds > 0 || !entry.synopsis.isEmpty() || !entry.backdrop.isEmpty(); fields.writeBoolean(extra);
        if (extra) { fields.writeInt(entry.durationSeconds); string(fields, entry.synopsis); string(fields, entry.backdrop); }
        slot++; count++;
        textIndex.add(searchKey);
        if (count % TextBlocks.ROWS == 0) saveTextBlock();
        // A block closes after 96 entries or once its plain buffer reaches CHUNK_BYTES, whichever
        // comes first.
        if (slot >= 96 || buffer.size() >= CHUNK_BYTES) flush();
        // Flushing before each 2048-entry commit means committed rows never point at an unwritten
        // block.
        if (count % 2048 == 0) { flush(); db.setTransactionSuccessful(); db.endTransaction(); db.beginTransaction();
            if (progress != null) progress.update(count); }
        return true;
    }

    @Override public void reset() {
        db.delete("entries", null, null);
        db.delete("blocks", null, null);
        db.delete("search_blocks", null, null);
        textIndex.clear();
        // block is kept, so blocks written after a reset continue the numbering.
        buffer.reset(); slot = 0; count = 0;
    }

    void finish(SqlCatalog previous, String sealed) throws IOException {
        flush();
        if (count % TextBlocks.ROWS != 0) saveTextBlock();
        // Thrown with the transaction still open, so close ends it without marking success.
        if (count == 0) throw new IOException("Nie znaleziono pozycji w playliście.");
        // The import is committed before ATTACH, which SQLite refuses inside a transaction; later
        // statements run in autocommit.
        db.setTransactionSuccessful(); db.endTransaction();
        if (progress != null) progress.update(count);
        if (previous != null) db.execSQL("ATTACH DATABASE ? AS prior", new Object[]{previous.file.getPath()});
        long now = System.currentTimeMillis() / 1000;
        // Rows of kind 1 with no rank date take the rank date the previous catalog had for the
        // same id, or the current time in seconds for a new id.
        if (previous != null) db.execSQL("UPDATE entries SET rankDate=COALESCE((SELECT rankDate FROM prior.entries p WHERE p.id=entries.id),?) WHERE kind=1 AND rankDate=0", new Object[]{now});
        for (String definition : new String[]{"kind,n", "kind,grp,n", "grp,n", "kind,rankDate DESC,n", "seriesKey,season,episode,n"})
            db.execSQL("CREATE INDEX idx" + Math.abs(definition.hashCode()) + " ON entries(" + definition + ")");
        db.execSQL("CREATE TABLE show_groups AS SELECT grp,seriesKey,min(n) AS first FROM entries WHERE kind=2 GROUP BY grp,seriesKey");
        db.execSQL("CREATE UNIQUE INDEX group_title ON show_groups(grp,seriesKey)");
        db.execSQL("CREATE INDEX group_order ON show_groups(grp,first)");
        db.execSQL("CREATE TABLE shows AS SELECT seriesKey,MIN(n) AS first,MIN(CASE WHEN added>0 THEN added END) AS supplied,0 AS rankDate,0 AS rep,COUNT(artKey) AS pictures,NULL AS poster FROM entries WHERE kind=2 GROUP BY seriesKey");
        db.execSQL("CREATE UNIQUE INDEX show_key ON shows(seriesKey)");
        // The representative episode is the lowest season, then episode, then n, so an unnumbered
        // episode is picked only when the show has no numbered one.
        db.execSQL("UPDATE shows SET rep=(SELECT n FROM entries WHERE seriesKey=shows.seriesKey ORDER BY season,episode,n LIMIT 1)");
        db.execSQL("CREATE TEMP TABLE artwork AS SELECT seriesKey,artKey,count(*) uses,min(n) source FROM entries WHERE artKey IS NOT NULL GROUP BY seriesKey,artKey");
        db.execSQL("CREATE INDEX temp.art_rank ON artwork(seriesKey,uses DESC,source)");
        // The poster is the most used art key's first entry, kept only when several entries share
        // it or the show has a single picture; a show whose three episodes each have different art
        // gets NULL.
        db.execSQL("UPDATE shows SET poster=(SELECT source FROM artwork WHERE seriesKey=shows.seriesKey AND (uses>1 OR shows.pictures=1) ORDER BY uses DESC,source LIMIT 1)");
        db.execSQL("DROP TABLE artwork");
        // The rank date is the earliest supplied added time; without one it is the previous
        // catalog's latest rank for the show, then the current time, or 0 when there is no
        // previous catalog.
        db.execSQL("UPDATE shows SET rankDate=COALESCE(supplied," + (previous == null ? "0" : "(SELECT max(rankDate) FROM prior.shows p WHERE p.seriesKey=shows.seriesKey)," + now) + ")");
        db.execSQL("CREATE INDEX show_rank ON shows(rankDate DESC,first)");
        db.execSQL("CREATE INDEX show_order ON shows(first)");
        db.execSQL("CREATE TABLE stats(sec INTEGER,grp TEXT,total INTEGER,first INTEGER,PRIMARY KEY(sec,grp))");
        // One stats row per section and group, holding its size and first n, filtered by
        // SqlCatalog.condition.
        for (Catalog.Section section : Catalog.Section.values())
            db.execSQL("INSERT INTO stats SELECT " + section.ordinal() + ",grp,count(*),min(n) FROM entries WHERE " + SqlCatalog.condition(section) + " GROUP BY grp");
        db.execSQL("CREATE INDEX stats_order ON stats(sec,first)");
        db.execSQL("INSERT INTO meta VALUES(?)", new Object[]{sealed});
    }

    @Override public void close() {
        try {
            // Ending an unmarked transaction rolls back work since the last commit, as after a
            // failed add or an empty playlist.
            if (db.inTransaction()) db.endTransaction();
        } finally {
            insert.close(); part.close(); db.close();
        }
    }
}
