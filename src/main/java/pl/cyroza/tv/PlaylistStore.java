/*
 * Migrates a legacy encrypted SQLite catalog into a CatalogWriter. migrate unwraps the master key
 * from the single snapshot row and streams the blocks table through BlockReader and GZIP. It then
 * parses a versioned header and n channels, passing each channel to the writer and recording
 * legacy series titles in a temporary table. recoveryUrl reads the optional string stored after
 * the key. The schema is created only for a new file, and any upgrade throws.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;

// Legacy catalog store: a master key wrapped with the device key, followed by GCM-sealed blocks
// of a GZIP-compressed catalog.
final class PlaylistStore extends SQLiteOpenHelper {
    /**
     * BLOCK caps the size of a decrypted block. FORMAT is the newest catalog format accepted.
     */
    private static final int BLOCK = 65536, FORMAT = 3;
    static final String FILE = "playlist-v2.db";
    private final SecretKey deviceKey;

    PlaylistStore(Context context, SecretKey key) {
        // The no-op error handler replaces the default one, which deletes the database file when
        // SQLite reports corruption.
        super(context, FILE, null, 1, db -> {});
        deviceKey = key;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE snapshot (id INTEGER PRIMARY KEY, wrapped BLOB NOT NULL)");
        db.execSQL("CREATE TABLE blocks (seq INTEGER PRIMARY KEY, data BLOB NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
        throw new IllegalStateException("Unsupported playlist format");
    }

    AppData.LegacyMeta migrate(CatalogWriter writer) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor snapshot = db.rawQuery("SELECT wrapped FROM snapshot WHERE id=1", null)) {
            // With no snapshot row there is nothing to migrate, and the result is null.
            if (!snapshot.moveToFirst()) return null;
            // Only the first 32 unwrapped bytes form the AES key. Any bytes after them hold the
            // recovery string.
            SecretKeySpec key = new SecretKeySpec(unwrap(snapshot.getBlob(0)), 0, 32, "AES");
            try (Cursor result = db.rawQuery("SELECT seq,data FROM blocks ORDER BY seq", null);
                 DataInputStream in = new DataInputStream(new BufferedInputStream(
                         new GZIPInputStream(new BlockReader(result, key), 32768), 32768))) {
                // Layout: format, source, created, guide (format 2+), n, movie count, movie
                // times, series times (format 3+), then n channels, then end of stream.
                int format = in.readInt();
                if (format < 1 || format > FORMAT) throw new IOException("Unsupported catalog");
                String source = string(in);
                long created = in.readLong();
                // Format 1 stores no guide, so it is derived from the source.
                String guide = format == 1 ? GuideService.discover("", source, source) : string(in);
                int n = in.readInt(), movies = in.readInt();
                // Rejects counts before arrays are allocated: n must be 1 to 327680, and movies
                // may not exceed n.
                if (n < 1 || n > 327680 || movies < 0 || movies > n) throw new IOException("Invalid catalog size");
                long[] movieTimes = new long[movies];
                for (int i = 0; i < movies; i++) movieTimes[i] = in.readLong();
                long[] seriesTimes = null;
                if (format >= 3) {
                    int times = in.readInt();
                    if (times < 0 || times > n) throw new IOException("Invalid series count");
                    seriesTimes = new long[times];
                    for (int i = 0; i < times; i++) seriesTimes[i] = in.readLong();
                }
                // Series titles are recorded once per group and title.
                if (seriesTimes != null) writer.db.execSQL("CREATE TEMP TABLE old_shows(grp TEXT,title TEXT,seriesKey TEXT,rankDate INTEGER,UNIQUE(grp,title))");

                int imported = 0;
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so the six strings and the long are
                    // read in stream order.
                    Channel channel = new Channel(string(in), string(in), string(in), string(in), string(in),
                            string(in), in.readLong());
                    long added = channel.addedAt;
                    Catalog.Section section = Catalog.classify(channel, true);
                    if (seriesTimes != null && section == Catalog.Section.SERIES) {
                        Catalog.EpisodeInfo info = Catalog.legacyEpisodeInfo(channel.name);
                        String title = info == null ? channel.name : info.title;
                        writer.db.execSQL("INSERT OR IGNORE INTO old_shows VALUES(?,?,?,0)", new Object[]{channel.group,
                                title.toLowerCase(Locale.ROOT), Catalog.seriesTitle(channel.name)
                                        .toLowerCase(Locale.ROOT)});
                    }
                    // Movies take their times from movieTimes in order of appearance, so the third
                    // movie gets movieTimes[2]. Other sections keep channel.addedAt.
                    if (section == Catalog.Section.MOVIES) {
                        if (imported >= movieTimes.length) throw new IOException("Invalid legacy movie index");
                        added = movieTimes[imported++];
                    }
                    writer.add(channel, added);
                }
                // The stream must end right after n channels and every movie time must be used.
                // Otherwise the whole migration fails.
                if (in.read() != -1 || imported != movieTimes.length) throw new IOException("Invalid legacy catalog");
                // seriesTimes is null for formats 1 and 2.
                return new AppData.LegacyMeta(source, guide, created, seriesTimes);
            }
        }
    }

    // Returns the string stored after the 32-byte key in the snapshot, or an empty one when there is none.
    String recoveryUrl() throws Exception {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT wrapped FROM snapshot WHERE id=1", null)) {
            if (!c.moveToFirst()) return "";
            byte[] keyed = unwrap(c.getBlob(0));
            // Exactly 32 bytes means only a key was stored, with no string after it.
            if (keyed.length == 32) return "";
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(keyed, 32, keyed.length - 32))) {
                return string(in);
            }
        }
    }

    private byte[] unwrap(byte[] blob) throws Exception {
        // Layout: one length byte n, an n-byte GCM IV, then ciphertext with its 16-byte tag.
        // Requiring 48 bytes after the IV guarantees room for a 32-byte key plus the tag.
        int n = blob.length == 0 ? 0 : blob[0] & 255;
        if (n < 8 || n > 32 || blob.length < 1 + n + 48) throw new IOException("Invalid playlist key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deviceKey, new GCMParameterSpec(128, blob, 1, n));
        return cipher.doFinal(blob, 1 + n, blob.length - 1 - n);
    }

    private static String string(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Caps a string at 1 << 25 bytes (32 MiB) before allocating.
        if (n < 0 || n > (1 << 25)) throw new IOException("Invalid string length");
        if (n == 0) return "";
        byte[] b = new byte[n]; in.readFully(b); return new String(b, StandardCharsets.UTF_8);
    }

    private static Cipher blockCipher(SecretKey key, int seq, int mode) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        // The nonce holds seq big-endian in its last four bytes, with zeros in front. seq 258 ends
        // in 00 00 01 02.
        for (int i = 0; i < 4; i++) nonce[11 - i] = (byte) (seq >>> (8 * i));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, nonce));
        return c;
    }

    private static final class BlockReader extends InputStream {
        final Cursor rows; final SecretKey key; byte[] buf = new byte[0]; int seq, pos;
        BlockReader(Cursor rows, SecretKey key) { this.rows = rows; this.key = key; }
        /**
         * Moves to the next row only when the current block is used up. Rows must be numbered 0,
         * 1, 2 with no gaps, and each block decrypts only under the nonce for its own position.
         */
        private boolean ready() throws IOException {
            if (pos < buf.length) return true;
            if (!rows.moveToNext()) return false;
            if (rows.getInt(0) != seq) throw new IOException("Missing catalog block");
            try {
                buf = blockCipher(key, seq++, Cipher.DECRYPT_MODE).doFinal(rows.getBlob(1));
            } catch (GeneralSecurityException e) { throw new IOException(e); }
            pos = 0;
            // Empty blocks are rejected, so a read for a non-zero length never returns 0.
            if (buf.length < 1 || buf.length > BLOCK) throw new IOException("Invalid catalog block");
            return true;
        }
        @Override public int read() throws IOException { return ready() ? buf[pos++] & 255 : -1; }
        @Override public int read(byte[] out, int start, int length) throws IOException {
            // A request for zero bytes returns 0 without touching the cursor, as the InputStream
            // contract requires.
            if (length == 0) return 0;
            if (!ready()) return -1;
            int n = Math.min(length, buf.length - pos); System.arraycopy(buf, pos, out, start, n);
            pos += n; return n;
        }
    }
}
