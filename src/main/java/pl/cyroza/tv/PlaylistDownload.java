/*
 * Streams a playlist body from PlaylistLoader into a temporary file, AES-CTR encrypted under a
 * fresh random key kept only in this object, and later reads it back decrypted. get counts bytes,
 * reports progress, rejects empty or truncated bodies and retries once on transient network
 * errors. open decrypts the file and unpacks GZIP content. close deletes the file. The base URL
 * returned by the loader is kept for callers through base().
 */
package pl.cyroza.tv;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

// Downloads a playlist into a temporary file encrypted with a throwaway key.
final class PlaylistDownload implements AutoCloseable {
    /**
     * Records how many bytes had arrived before a read failed or the body proved short.
     */
    static final class InterruptedTransfer extends IOException {
        final long bytes;
        InterruptedTransfer(long bytes, IOException cause) { super(cause); this.bytes = bytes; }
    }
    private final File file; private final SecretKey key; private final byte[] iv; private final String base;
    private PlaylistDownload(File f, SecretKey k, byte[] i, String b) { file = f; key = k; iv = i; base = b; }

    // Transient network failures are retried once.
    static PlaylistDownload get(File dir, String url, CatalogWriter.Progress p) throws Exception {
        // On attempt 0 the caught exceptions fall through and the loop starts over with a new file
        // and key. On attempt 1 they are rethrown. Other exceptions end the loop at once.
        for (int attempt = 0; ; ++attempt) {
            File out = File.createTempFile("download-", ".part", dir);
            // ok becomes true only after the fetch succeeds, so the finally block deletes the
            // partial file on every failure.
            boolean ok = false;
            try {
                KeyGenerator kg = KeyGenerator.getInstance("AES"); kg.init(128); SecretKey k = kg.generateKey();
                // No IV is supplied, so the cipher generates a random one. It is read back with
                // getIV for decryption.
                Cipher c = Cipher.getInstance("AES/CTR/NoPadding"); c.init(Cipher.ENCRYPT_MODE, k);
                String b = PlaylistLoader.fetch(url, (in, base, len) -> {
                    byte[] buf = new byte[65536]; long n = 0, last = 0;
                    try (OutputStream o = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(out)), c)) {
                        for (int r; ; ) {
                            // Read errors are wrapped so they are retried like other transient
                            // failures and carry the byte count.
                            try { r = in.read(buf); } catch (IOException e) { throw new InterruptedTransfer(n, e); }
                            if (r < 0) break;
                            o.write(buf, 0, r);
                            n += r; long now = SystemClock.elapsedRealtime();
                            if (p != null && now - last >= 500) { p.bytes(n, len); last = now; }
                        }
                    }
                    // An empty body, or fewer bytes than Content-Length (for example 1000 of
                    // 1200), counts as an interrupted transfer. Such a transfer is retried once.
                    // When len is -1, any non-zero count is accepted.
                    if (n == 0 || (len >= 0 && n != len)) throw new InterruptedTransfer(n, new EOFException());
                    // The final report passes n as the total, so progress completes even when the
                    // length was unknown.
                    if (p != null) p.bytes(n, n);
                    return base;
                });
                ok = true;
                return new PlaylistDownload(out, k, c.getIV(), b);
            } catch (SocketException | SocketTimeoutException | EOFException | ProtocolException | InterruptedTransfer e) {
                if (attempt > 0) throw e;
            } finally { if (!ok) out.delete(); }
        }
    }

    String base() { return base; }

    // Decrypts the temporary file, unpacking it when it starts with the GZIP magic bytes.
    InputStream open() throws Exception {
        Cipher d = Cipher.getInstance("AES/CTR/NoPadding"); d.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        BufferedInputStream buffered = new BufferedInputStream(new CipherInputStream(
                new BufferedInputStream(new FileInputStream(file), 65536), d), 65536);
        try {
            // mark(2) lets the two peeked bytes be pushed back, so either returned stream starts
            // at the first byte. 0x1f 0x8b is the GZIP signature.
            buffered.mark(2);
            int b0 = buffered.read(), b1 = buffered.read();
            buffered.reset();
            return b0 == 0x1f && b1 == 0x8b ? new GZIPInputStream(buffered, 65536) : buffered;
        } catch (IOException e) { buffered.close(); throw e; }
    }

    /**
     * Only the file is removed. Once it is gone, open can no longer succeed.
     */
    @Override public void close() { file.delete(); }
}
