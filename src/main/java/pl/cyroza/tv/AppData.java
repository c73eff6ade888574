/*
 * Keeps the app's persistent state: the active channel catalog, encrypted secrets, favorites,
 * recently watched items and playback positions, all behind one shared instance per process.
 * Secrets and catalog metadata are sealed with an AES-GCM key held in the Android keystore, then
 * stored Base64-encoded in the "cyroza" SharedPreferences. Each import path wraps a writer
 * callback in build(), which fills a fresh SQLite file and then makes it the active catalog. It
 * records the file name in preferences, swaps the in-memory catalog and removes older storage.
 * loadPlaylist() reopens that file on start, or rebuilds it from a migrated store, a legacy
 * encrypted playlist file or the remembered source URL.
 */
package pl.cyroza.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.cyroza.tv.core.Catalog;
import pl.cyroza.tv.core.Channel;
import pl.cyroza.tv.core.MovieShelf;
import pl.cyroza.tv.core.PlaylistDates;
import pl.cyroza.tv.core.PlaylistParser;

final class AppData {
    private static AppData shared;

    /**
     * Lazily creates the single instance on first call; synchronization keeps two threads from
     * building separate instances, and the application context is kept so no activity is held.
     */
    static synchronized AppData get(Context context) {
        if (shared == null) shared = new AppData(context.getApplicationContext());
        return shared;
    }

    /**
     * Keystore alias of the AES key shared by every encrypt and decrypt call; a different alias
     * would make all stored secrets unreadable.
     */
    private static final String KEY = "cyroza.alpha.storage.v1";
    private static final String ACTIVE = "active_library_file";
    private static final String RECOVERY = "active_library_url";
    final SharedPreferences prefs;
    final SeriesIndex seriesIndex;
    /**
     * A single worker thread, so playlist tasks submitted to it run one at a time in submission
     * order.
     */
    final ExecutorService playlistIO = Executors.newSingleThreadExecutor();
    static final String SHOW_MOVIES = "home_movies";
    static final String SHOW_SERIES = "home_series";
    static final String SHOW_QUALITY = "show_quality";
    static final String PORTAL_VERSION = "portal_applied_version";
    static final String PENDING_GUIDE = "guide_next_playlist";
    private final Context context;
    private final AtomicFile playlist;
    /**
     * The open catalog; volatile so a catalog swapped in by build() on one thread is seen by
     * readers on others.
     */
    private volatile SqlCatalog current;
    private volatile String refreshUrl = "";
    /**
     * Makes sweep() run at most once per instance, so a later build cannot delete files a catalog
     * opened in this run still uses.
     */
    private boolean swept;

    AppData(Context context) {
        this.context = context.getApplicationContext();
        seriesIndex = new SeriesIndex(this.context, this);
        prefs = context.getSharedPreferences("cyroza", Context.MODE_PRIVATE);
        playlist = new AtomicFile(new File(context.getFilesDir(), "playlist.enc"));
    }

    /**
     * Returns the stored key, or creates it on first use; synchronized so two callers cannot both
     * miss the alias and generate competing keys.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * Output layout is one length byte, then the IV the cipher chose itself, then ciphertext with
     * the GCM tag appended.
     */
    byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] iv = cipher.getIV();
        // The IV length goes in a single byte, which decrypt() and readLegacy() read back to know
        // where the ciphertext starts.
        out.write(iv.length);
        out.write(iv);
        out.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return out.toByteArray();
    }

    /**
     * Reverses encrypt(): reads the IV length from byte 0, takes the IV from bytes 1..ivLength and
     * decrypts the rest; a wrong key or altered bytes make doFinal throw.
     */
    String decrypt(byte[] value) throws Exception {
        // 29 is one length byte plus a 12-byte IV plus a 16-byte tag; the later check needs the
        // length byte and the 128-bit tag, 17 bytes, beyond whatever IV length is declared.
        if (value.length < 29) throw new IOException("Invalid encrypted data");
        int ivLength = value[0] & 255;
        if (ivLength < 8 || ivLength > 32 || value.length < ivLength + 17) {
            throw new IOException("Invalid IV");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, value, 1, ivLength));
        return new String(cipher.doFinal(value, ivLength + 1, value.length - ivLength - 1),
                StandardCharsets.UTF_8);
    }

    /**
     * Uses commit() rather than apply(), so the write is finished before returning and a failed
     * write surfaces as an IOException to the caller.
     */
    synchronized void putSecret(String name, String value) throws Exception {
        String encoded = Base64.encodeToString(encrypt(value), Base64.NO_WRAP);
        if (!prefs.edit().putString(name, encoded).commit()) {
            throw new IOException("Nie udało się zapisać ustawień.");
        }
    }

    /**
     * Returns an empty string both when the entry is missing and when it cannot be decoded or
     * decrypted, so callers cannot tell the two apart.
     */
    String getSecret(String name) {
        try {
            String encoded = prefs.getString(name, "");
            return encoded.isEmpty() ? "" : decrypt(Base64.decode(encoded, Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns a stable random identity as {MAC, serial}, generated once and stored as the secret
     * "MAC/serial"; split with limit 2 keeps any later slash inside the serial part.
     */
    synchronized String[] devicePair() throws Exception {
        String stored = getSecret("device_pair");
        if (!stored.isEmpty()) return stored.split("/", 2);
        // An entry that exists but does not decrypt raises an error instead of silently replacing
        // the identity with a new one.
        if (prefs.contains("device_pair")) throw new IOException("Unreadable device identity");
        SecureRandom random = new SecureRandom();
        byte[] mac = new byte[6];
        random.nextBytes(mac);
        // Clears the multicast bit and sets the locally administered bit of the first octet, e.g.
        // 0xA7 becomes 0xA4 then 0xA6, so the result looks like a valid unicast locally assigned
        // MAC.
        mac[0] = (byte) ((mac[0] & 0xFC) | 0x02);
        StringBuilder builder = new StringBuilder();
        for (byte b : mac) {
            if (builder.length() > 0) builder.append(':');
            builder.append(String.format(Locale.ROOT, "%02X", b & 255));
        }
        byte[] serial = new byte[12];
        random.nextBytes(serial);
        // 12 random bytes encode to exactly 16 URL-safe Base64 characters, with no padding and no
        // slash that could collide with the separator.
        String sn = Base64.encodeToString(serial, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        putSecret("device_pair", builder + "/" + sn);
        return new String[] { builder.toString(), sn };
    }

    /**
     * Scans active interfaces named eth* or wlan* and returns the first six-byte hardware address
     * as colon-separated uppercase hex, or an empty string if none qualifies or listing fails.
     */
    static String networkMac() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || (!nic.getName().startsWith("eth") && !nic.getName().startsWith("wlan"))) continue;
                byte[] bytes = nic.getHardwareAddress();
                if (bytes == null || bytes.length != 6) continue;
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    if (builder.length() > 0) builder.append(':');
                    builder.append(String.format(Locale.ROOT, "%02X", b & 255));
                }
                String value = builder.toString();
                // Skips the all-zero address and 02:00:00:00:00:00 and keeps looking at further
                // interfaces.
                if (!value.equals("02:00:00:00:00:00") && !value.equals("00:00:00:00:00:00")) return value;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Moves a pending guide URL into a preference keyed by the playlist URL itself, and only when
     * both values are present.
     */
    void attachPendingGuide(String playlistUrl) {
        String guide = prefs.getString(PENDING_GUIDE, "");
        if (!playlistUrl.isEmpty() && !guide.isEmpty()) {
            prefs.edit().putString(playlistUrl, guide).remove(PENDING_GUIDE).apply();
        }
    }

    /**
     * Inverse of seal(): Base64-decodes then decrypts; unlike getSecret() it lets failures
     * propagate.
     */
    String unseal(String value) throws Exception {
        return decrypt(Base64.decode(value, Base64.NO_WRAP));
    }

    private String seal(String value) throws Exception {
        return Base64.encodeToString(encrypt(value), Base64.NO_WRAP);
    }

    private File directory() {
        File dir = new File(context.getFilesDir(), "catalogs");
        dir.mkdirs();
        return dir;
    }

    private File searches() {
        File dir = new File(context.getCacheDir(), "catalog-search");
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes every file in the catalog and search-cache directories except the one named by
     * ACTIVE, clearing leftovers such as temp files from interrupted builds.
     */
    private void sweep() {
        if (swept) return;
        swept = true;
        String active = prefs.getString(ACTIVE, "");
        for (File dir : new File[] { directory(), searches() }) {
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (!file.getName().equals(active)) file.delete();
            }
        }
    }

    /**
     * Callback that streams channels into a writer and returns the catalog's metadata, or null to
     * cancel the build.
     */
    private interface Fill {
        LegacyMeta write(CatalogWriter writer) throws Exception;
    }

    /**
     * Metadata one import produces; portal and portalVersion stay unset unless managed() marks the
     * import as portal-managed.
     */
    static final class LegacyMeta {
        final String source;
        final String guide;
        final long expiry;
        final long[] seriesDates;
        boolean portal;
        String portalVersion;
        LegacyMeta(String source, String guide, long expiry, long[] seriesDates) {
            this.source = source;
            this.guide = guide;
            this.expiry = expiry;
            this.seriesDates = seriesDates;
        }
    }

    /**
     * Builds a catalog in a new temp file and activates it only after the preferences commit
     * succeeds; on any failure or cancellation the finally block closes and deletes the half-built
     * database.
     */
    private SqlCatalog build(Fill fill, CatalogWriter.Progress progress) throws Exception {
        sweep();
        // Created inside the catalogs directory, so the name stored in ACTIVE is enough to find
        // the file again in loadPlaylist().
        File destination = File.createTempFile("catalog-", ".db", directory());
        SqlCatalog next = null;
        boolean activated = false;
        try {
            LegacyMeta meta;
            try (CatalogWriter writer = new CatalogWriter(destination, progress)) {
                meta = fill.write(writer);
                // A null result cancels the import; activated stays false, so the finally block
                // removes the temp database.
                if (meta == null) return null;
                // The writer's key and the metadata are sealed together into one JSON blob handed
                // to finish().
                String sealed = seal(new JSONObject()
                        .put("key", Base64.encodeToString(writer.key, Base64.NO_WRAP))
                        .put("source", meta.source).put("guide", meta.guide)
                        .put("expiry", meta.expiry).put("portal", meta.portal).toString());
                SqlCatalog previous = current;
                // The active catalog is handed over only when it comes from the same source.
                writer.finish(previous == null || !previous.source.equals(meta.source) ? null : previous,
                        sealed);
                // Applies remembered series dates in rowid order, then lifts each show's rankDate
                // to the newest matching old_shows date by seriesKey, all in one transaction.
                if (meta.seriesDates != null) {
                    writer.db.beginTransaction();
                    try (Cursor cursor = writer.db.rawQuery(
                            "SELECT rowid FROM old_shows ORDER BY rowid", null);
                         SQLiteStatement statement = writer.db.compileStatement(
                                 "UPDATE old_shows SET rankDate=? WHERE rowid=?")) {
                        int index = 0;
                        while (cursor.moveToNext()) {
                            // Dates are matched positionally: the n-th old_shows row by rowid
                            // receives seriesDates[n].
                            statement.bindLong(1, meta.seriesDates[index++]);
                            statement.bindLong(2, cursor.getLong(0));
                            statement.executeUpdateDelete();
                        }
                        // Both a shorter and a longer date array are rejected, so dates can never
                        // be shifted onto the wrong rows.
                        if (index != meta.seriesDates.length) throw new IOException("Invalid series dates");
                        writer.db.execSQL("CREATE INDEX temp.old_key ON old_shows(seriesKey)");
                        // COALESCE keeps a show's own rankDate when no old_shows row shares its
                        // seriesKey.
                        writer.db.execSQL("UPDATE shows SET rankDate=COALESCE((SELECT max(rankDate) FROM old_shows o WHERE o.seriesKey=shows.seriesKey),rankDate)");
                        writer.db.setTransactionSuccessful();
                    } finally {
                        writer.db.endTransaction();
                    }
                }
            }
            next = new SqlCatalog(destination, searches(), this);
            // Portal catalogs store an empty recovery URL, so loadPlaylist() will not try to
            // re-import them from a URL if the file cannot be opened.
            SharedPreferences.Editor write = prefs.edit()
                    .putString(ACTIVE, destination.getName())
                    .putString(RECOVERY, seal(next.portal ? "" : next.source))
                    .remove("playlist_url");
            if (meta.portalVersion != null) write.putString(PORTAL_VERSION, meta.portalVersion);
            // The catalog becomes active only once this commit succeeds; before it, the finally
            // block still deletes the new file.
            if (!write.commit()) throw new IOException("Nie udało się zapisać katalogu.");
            activated = true;
            // The previous catalog is retired only after the new one is published in current, so
            // readers never see null during the swap.
            SqlCatalog old = current;
            current = next;
            refreshUrl = next.source;
            if (old != null) old.retire();
            // Once a new catalog is active, the older PlaylistStore database and legacy encrypted
            // file are removed.
            context.deleteDatabase(PlaylistStore.FILE);
            playlist.delete();
            return next;
        } finally {
            // Runs on exceptions and on cancellation alike; a catalog activated above is left
            // untouched.
            if (!activated) {
                if (next != null) next.close();
                SQLiteDatabase.deleteDatabase(destination);
            }
        }
    }

    /**
     * Tries the source as a plain M3U first and, on IOException or IllegalArgumentException, reads
     * it through the Xtream path instead.
     */
    SqlCatalog importXtream(String source) throws Exception {
        SqlCatalog catalog;
        try {
            catalog = importM3u(source, null);
        } catch (IOException | IllegalArgumentException e) {
            catalog = build(writer -> XtreamCatalog.read(source, writer), null);
        }
        // The flag is set whichever path succeeded, so importUrl() sends later imports of this
        // source straight to importXtream().
        prefs.edit().putBoolean("xc_" + Channel.stableId(source), true).apply();
        return catalog;
    }

    SqlCatalog importStalker(String source, String mac) throws Exception {
        return build(writer -> ProviderAccess.stalker(this, source, mac, writer), null);
    }

    /**
     * Routes a source by form: a stalker pseudo-URL, a source flagged as Xtream, or an ordinary
     * M3U download.
     */
    SqlCatalog importUrl(String source, CatalogWriter.Progress progress) throws Exception {
        // The last path segment names a secret "stalker_<id>" whose JSON holds the endpoint and
        // MAC to use.
        if (source.startsWith("https://mp-source.invalid/stalker/")) {
            String id = source.substring(source.lastIndexOf('/') + 1);
            JSONObject value = new JSONObject(getSecret("stalker_" + id));
            return importStalker(value.getString("endpoint"), value.getString("mac"));
        }
        // The key is built from Channel.stableId(source), matching the key importXtream() writes.
        if (prefs.getBoolean("xc_" + Channel.stableId(source), false)) return importXtream(source);
        return importM3u(source, progress);
    }

    /**
     * Downloads the playlist into the catalogs directory and parses it; the download's base is
     * passed along for resolving relative entries.
     */
    private SqlCatalog importM3u(String source, CatalogWriter.Progress progress) throws Exception {
        return build(writer -> {
            try (PlaylistDownload download = PlaylistDownload.get(directory(), source, progress);
                 InputStream stream = download.open()) {
                return parse(stream, download.base(), source, writer, null, -1);
            }
        }, progress);
    }

    /**
     * Portal metadata drops seriesDates and sets portal, which later blanks the recovery URL and
     * playlistUrl. The order's EPG URL, when it has one, replaces the playlist's guide.
     */
    private LegacyMeta managed(LegacyMeta meta, String epg, String version) {
        LegacyMeta value = new LegacyMeta(meta.source,
                epg.isEmpty() ? meta.guide : epg, meta.expiry, null);
        value.portal = true;
        value.portalVersion = version;
        return value;
    }

    /**
     * Same download-and-parse flow as importM3u(), but the metadata is passed through managed()
     * before activation.
     */
    SqlCatalog importPortalUrl(String source, String epg, String version,
                               CatalogWriter.Progress progress) throws Exception {
        return build(writer -> {
            try (PlaylistDownload download = PlaylistDownload.get(directory(), source, progress);
                 InputStream stream = download.open()) {
                return managed(parse(stream, download.base(), source, writer, null, -1),
                        epg, version);
            }
        }, progress);
    }

    /**
     * Parses an already open stream of known total size; there is no source URL, so base and
     * source are empty.
     */
    SqlCatalog importPortalFile(InputStream input, long total, String epg, String version,
                                CatalogWriter.Progress progress) throws Exception {
        return build(writer -> managed(parse(input, "", "", writer, progress, total),
                epg, version), progress);
    }

    SqlCatalog importFile(InputStream input, long total, CatalogWriter.Progress progress) throws Exception {
        return build(writer -> parse(input, "", "", writer, progress, total), progress);
    }

    /**
     * Wraps the input in a counting stream, parses it into the writer, then derives the guide URL
     * and the expiry from the playlist text the parser returns.
     */
    private LegacyMeta parse(InputStream input, String base, String source, CatalogWriter writer,
                             CatalogWriter.Progress progress, long total) throws IOException {
        FilterInputStream counted = new FilterInputStream(input) {
            long bytes;
            long lastTick;
            @Override public int read(byte[] value, int offset, int length) throws IOException {
                int count = super.read(value, offset, length);
                if (count > 0) bytes += count;
                // With a known total, an early end fails instead of yielding a truncated catalog:
                // total 1000 with only 900 bytes read throws EOFException; total -1 disables the
                // check.
                if (count < 0 && total >= 0 && bytes != total) throw new EOFException();
                long now = SystemClock.elapsedRealtime();
                // Progress fires at most about every 700 ms, plus once at end of stream so the
                // final byte count is always reported.
                if (progress != null && (count < 0 || now - lastTick > 700)) {
                    progress.bytes(bytes, total);
                    lastTick = now;
                }
                return count;
            }
        };
        String text = PlaylistParser.stream(
                new InputStreamReader(counted, StandardCharsets.UTF_8), base, writer);
        // The expiry comes from the playlist header; seriesDates is null because a fresh parse has
        // no remembered dates.
        return new LegacyMeta(source, GuideService.discover(text, base, source),
                PlaylistDates.headerExpiry(text), null);
    }

    /**
     * Opens the active catalog, or rebuilds it from older storage formats
     * or from the remembered source URL.
     */
    SqlCatalog loadPlaylist() throws Exception {
        // Later calls reuse the catalog already opened or built.
        if (current != null) return current;
        sweep();
        String active = prefs.getString(ACTIVE, "");
        if (!active.isEmpty()) {
            // The recovery URL is loaded before opening, so if the catalog file is damaged it can
            // still be rebuilt from its source.
            refreshUrl = getSecret(RECOVERY);
            try {
                current = new SqlCatalog(new File(directory(), active), searches(), this);
                refreshUrl = current.source;
                return current;
            } catch (Exception e) {
                // Without a recovery URL the open error propagates; portal catalogs always land
                // here because their recovery URL is empty.
                if (refreshUrl.isEmpty()) throw e;
                return importUrl(refreshUrl, null);
            }
        }
        // Older database format: its recovery URL is read first so it remains available if
        // migration fails.
        if (context.getDatabasePath(PlaylistStore.FILE).exists()) {
            String previous;
            try (PlaylistStore store = new PlaylistStore(context, key())) {
                previous = store.recoveryUrl();
            }
            try {
                SqlCatalog migrated = build(writer -> {
                    try (PlaylistStore store = new PlaylistStore(context, key())) {
                        return store.migrate(writer);
                    }
                }, null);
                // A null migration result falls through to the legacy-file path below.
                if (migrated != null) return migrated;
            } catch (Exception e) {
                // Migration errors are retried from the URL only when no legacy file exists;
                // otherwise the legacy file is tried next.
                if (!playlist.getBaseFile().exists()) {
                    refreshUrl = previous;
                    if (previous.isEmpty()) throw e;
                    return importUrl(previous, null);
                }
            }
        }
        File file = playlist.getBaseFile();
        // AtomicFile may have left only its .bak copy, so either file counts as something to
        // restore.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
        refreshUrl = getSecret("playlist_url");
        // The URL for refreshes comes from the older "playlist_url" secret until build() saves a
        // new recovery entry.
        return build(this::readLegacy, null);
    }

    /**
     * Legacy file layout is one IV-length byte, the IV, then AES-GCM ciphertext of a JSON object;
     * it is decrypted as a stream so the whole file never sits in memory at once.
     */
    private LegacyMeta readLegacy(CatalogWriter writer) throws Exception {
        try (FileInputStream raw = playlist.openRead();
             DataInputStream input = new DataInputStream(raw)) {
            // Same IV bounds as decrypt(), so an impossible length fails before any cipher setup.
            int ivLength = input.readUnsignedByte();
            if (ivLength < 8 || ivLength > 32) throw new IOException("Invalid IV");
            byte[] iv = new byte[ivLength];
            input.readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new LegacyPlaintext(input, cipher), StandardCharsets.UTF_8))) {
                JSONArray dates = new JSONArray();
                String text = null;
                String source = "";
                String refresh = "";
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "text":
                            text = reader.nextString();
                            break;
                        case "sourceUrl":
                            source = reader.nextString();
                            break;
                        case "refreshUrl":
                            refresh = reader.nextString();
                            break;
                        case "movieDates":
                            reader.beginArray();
                            while (reader.hasNext()) dates.put(reader.nextLong());
                            reader.endArray();
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();
                // Peeking for the end forces the stream to EOF, so LegacyPlaintext runs doFinal
                // and the GCM tag is checked before any channel reaches the writer.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Invalid playlist");
                List<Channel> channels = PlaylistParser.parse(text, source);
                List<Channel> movies = new ArrayList<>();
                for (Channel channel : channels) {
                    if (Catalog.classify(channel, true) == Catalog.Section.MOVIES) movies.add(channel);
                }
                // Saved movie dates are restored by position among the movies only, so the movie
                // index advances only for channels classified as movies.
                MovieShelf shelf = MovieShelf.restore(movies, dates);
                int movieIndex = 0;
                for (Channel channel : channels) {
                    // Movies take their restored date; every other channel keeps its own addedAt.
                    long timestamp = Catalog.classify(channel, true) == Catalog.Section.MOVIES
                            ? shelf.dateAt(movieIndex++) : channel.addedAt;
                    writer.add(channel, timestamp);
                }
                // The catalog's source is the stored refresh URL, not sourceUrl, which is used
                // only for parsing and guide lookup.
                return new LegacyMeta(refresh,
                        GuideService.discover(text, source, refresh),
                        PlaylistDates.headerExpiry(text), null);
            }
        }
    }

    /**
     * Portal-managed catalogs report no playlist URL.
     */
    String playlistUrl() { return current != null && current.portal ? "" : refreshUrl; }
    /**
     * Returns a copy because the set SharedPreferences hands out must not be modified.
     */
    Set<String> favorites() { return new HashSet<>(prefs.getStringSet("favorites",
            new HashSet<String>())); }

    boolean toggleFavorite(String id) {
        Set<String> values = favorites();
        // remove() returns true if the id was present, so a present id is dropped and a missing
        // one is added.
        boolean added = !values.remove(id);
        if (added) values.add(id);
        prefs.edit().putStringSet("favorites", values).apply();
        return added;
    }

    /**
     * Moves the id to the front of the recent list, keeps at most 80 entries and also records it
     * as last_id; synchronized so concurrent calls do not lose updates.
     */
    synchronized void remember(String id) {
        if (id == null || id.isEmpty()) return;
        List<String> recent = recentIds();
        recent.remove(id);
        recent.add(0, id);
        if (recent.size() > 80) recent = recent.subList(0, 80);
        prefs.edit().putString("recent_ids", new JSONArray(recent).toString())
                .putString("last_id", id).apply();
    }

    private List<String> recentIds() {
        List<String> ids = new ArrayList<>();
        try {
            // A malformed stored value ends parsing early, leaving the ids read so far.
            JSONArray stored = new JSONArray(prefs.getString("recent_ids", "[]"));
            for (int i = 0; i < stored.length(); i++) ids.add(stored.getString(i));
        } catch (Exception ignored) { }
        return ids;
    }

    List<Channel> recent(SqlCatalog catalog) {
        List<Channel> channels = new ArrayList<>();
        for (String id : recentIds()) {
            // Ids no longer present in the given catalog are skipped, so the result may be shorter
            // than the stored list.
            Channel channel = catalog.byId(id);
            if (channel != null) channels.add(channel);
        }
        return channels;
    }

    long progressPosition(String id) {
        if (id == null) return 0;
        return prefs.getLong("progress_" + id, 0);
    }

    int progressPercent(String id) {
        long duration = prefs.getLong("duration_" + id, 0);
        // Position scaled to a percentage of the saved duration and capped at 100, e.g. 30 000 ms
        // of 120 000 ms gives 25; no saved duration gives 0.
        return duration <= 0 ? 0 : (int) Math.min(100, progressPosition(id) * 100 / duration);
    }

    void saveProgress(String id, long position, long duration) {
        if (id == null || id.isEmpty() || duration <= 0) return;
        // Within the last 10 seconds playback counts as finished: duration 600 000 with position
        // 595 000 passes 590 000, so 0 is saved and playback restarts.
        if (position >= duration - 10_000) position = 0;
        prefs.edit().putLong("progress_" + id, Math.max(0, position))
                .putLong("duration_" + id, duration).apply();
    }

    /**
     * Removes every stored catalog form and the list state tied to it; progress_ and duration_
     * entries are kept.
     */
    synchronized void clearPlaylist() {
        context.deleteDatabase(PlaylistStore.FILE);
        playlist.delete();
        SqlCatalog old = current;
        current = null;
        if (old != null) old.retire();
        refreshUrl = "";
        prefs.edit().remove(ACTIVE).remove(RECOVERY).remove("playlist_url")
                .remove("favorites").remove("last_id").remove("recent_ids")
                .remove("expiry_source").remove("expiry_value").apply();
    }

    /**
     * Decrypting input stream over the legacy file that feeds the cipher 64 KiB chunks and serves
     * its output to the JSON reader.
     */
    private static final class LegacyPlaintext extends InputStream {
        private final InputStream encrypted;
        private final Cipher cipher;
        private final byte[] input = new byte[65536];
        private byte[] plain;
        private int pos;
        private boolean ended;

        LegacyPlaintext(InputStream encrypted, Cipher cipher) {
            this.encrypted = encrypted;
            this.cipher = cipher;
        }

        @Override public int read(byte[] value, int offset, int length) throws IOException {
            if (length == 0) return 0;
            // Loops while no output is buffered, because update() can yield null or an empty
            // array; end of input runs doFinal once and marks the stream ended.
            while (plain == null || pos == plain.length) {
                if (ended) return -1;
                pos = 0;
                int count = encrypted.read(input);
                if (count < 0) {
                    ended = true;
                    try {
                        // doFinal releases any held bytes and verifies the GCM tag; a failed check
                        // surfaces as an IOException to the JSON reader.
                        plain = cipher.doFinal();
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                } else {
                    plain = cipher.update(input, 0, count);
                }
            }
            int count = Math.min(length, plain.length - pos);
            System.arraycopy(plain, pos, value, offset, count);
            pos += count;
            return count;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            // Single-byte read goes through the bulk path, returning the byte as 0..255 or -1 at
            // end.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }
    }
}
