/*
 * Measures network quality in two phases on the calling thread. First, one discarded and three
 * timed one-byte requests give a median latency; then a single large download gives the
 * throughput. Both phases call check between steps, so cancel() from another thread or an
 * interrupt of the worker ends the run with InterruptedIOException. Progress callbacks run on the
 * same thread that runs measure.
 */
package pl.cyroza.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** Measures latency and download speed against an endpoint that serves a requested number of bytes. */
final class ConnectionTest {
    static final String ENDPOINT = "https://speed.cloudflare.com/__down";
    /**
     * Caps the download size per run; the loop also stops after eight seconds, whichever comes
     * first.
     */
    private static final int MAX_BYTES = 8_000_000;
    /**
     * Volatile because cancel is called from a different thread than measure.
     */
    private volatile boolean cancelled;
    private final String endpoint;

    ConnectionTest(String endpoint) {
        this.endpoint = endpoint;
    }

    static final class Result {
        final double mbps;
        final long latencyMs;
        Result(double mbps, long latencyMs) {
            this.mbps = mbps;
            this.latencyMs = latencyMs;
        }
    }

    interface Progress { void downloading(double mbps); }

    void cancel() { cancelled = true; }

    private void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    private HttpURLConnection open(int bytes) throws IOException {
        check();
        // The nanoTime parameter makes each URL distinct. Together with disabled caches and
        // identity encoding, this keeps the body length equal to the requested byte count.
        URL url = new URL(endpoint + "?bytes=" + bytes + "&t=" + System.nanoTime());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private InputStream body(HttpURLConnection connection, int expected) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP response");
        int length = connection.getContentLength();
        // A missing length (-1) is accepted, but a declared length must match the request exactly.
        if (length >= 0 && length != expected) throw new IOException("Unexpected response length");
        return connection.getInputStream();
    }

    private long probe() throws IOException {
        long started = System.nanoTime();
        // Timing covers connecting as well as reading. The body must be exactly one byte followed
        // by end of stream.
        HttpURLConnection connection = open(1);
        try (InputStream input = body(connection, 1)) {
            if (input.read() == -1 || input.read() != -1) throw new IOException("Invalid probe");
            return (System.nanoTime() - started) / 1_000_000;
        } finally {
            connection.disconnect();
        }
    }

    Result measure(Progress progress) throws IOException {
        // The first probe's time is discarded; only the three probes that follow are kept.
        probe();
        long[] latencies = new long[] {probe(), probe(), probe()};
        // After sorting, latencies[1] is the median, which is the one reported.
        Arrays.sort(latencies);
        check();
        progress.downloading(0);
        byte[] buffer = new byte[32_768];
        long started = System.nanoTime();
        long lastUiUpdate = 0;
        int downloaded = 0;
        HttpURLConnection connection = open(MAX_BYTES);
        try (InputStream input = body(connection, MAX_BYTES)) {
            while (downloaded < MAX_BYTES) {
                check();
                int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - downloaded));
                if (read < 0) throw new IOException("Interrupted download");
                downloaded += read;
                long now = System.nanoTime();
                // Limits progress callbacks to one per 170 ms. lastUiUpdate starts at 0, so the
                // first read reports immediately.
                if (now - lastUiUpdate >= 170_000_000) {
                    // bytes * 8000 / ns gives Mbps: 8,000,000 bytes over 4,000,000,000 ns gives 16
                    // Mbps. The max(1, ...) guard avoids dividing by zero.
                    progress.downloading(downloaded * 8000.0 / Math.max(1, now - started));
                    lastUiUpdate = now;
                }
                // A download cut off by the eight-second cap still yields a result from the bytes
                // received so far.
                if (System.nanoTime() - started >= 8_000_000_000L) break;
            }
            check();
            long elapsed = System.nanoTime() - started;
            if (downloaded == 0 || elapsed <= 0) throw new IOException("No measurement");
            return new Result(downloaded * 8000.0 / elapsed, latencies[1]);
        } finally {
            connection.disconnect();
        }
    }
}
