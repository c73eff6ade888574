/*
 * Stand-in for media3-exoplayer-hls's HlsMediaSource.Factory (androidx.media3:media3-exoplayer-hls),
 * which the registry doesn't serve. DefaultMediaSourceFactory loads
 * "androidx.media3.exoplayer.hls.HlsMediaSource$Factory" by reflection for HLS items, builds it with
 * the public constructor taking a DataSource.Factory, calls setCmcdConfigurationFactory,
 * setDrmSessionManagerProvider and setLoadErrorHandlingPolicy (each only when one was set on it),
 * setSubtitleParserFactory and experimentalParseSubtitlesDuringExtraction, then createMediaSource.
 * Of those, the ones MediaSource.Factory leaves abstract are here, and getSupportedTypes, which it
 * also requires. When the player prepares it, the source reads the .m3u8 through the
 * DataSource.Factory (a master playlist's first variant, then the media playlist) and plays the
 * segments once, in order, with media3's own progressive sources. No variant switching, live
 * reloading, encryption or alternate renditions.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource extends CompositeMediaSource<Void> {
    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ProgressiveMediaSource.Factory segments;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            segments = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            segments.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            segments.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            Assertions.checkNotNull(mediaItem.localConfiguration);
            return new HlsMediaSource(mediaItem, dataSourceFactory, segments);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final MediaSource.Factory segments;
    private MediaSource stream;
    private IOException error;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, MediaSource.Factory segments) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.segments = segments;
    }

    @Override public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** Runs on the player's own thread, so the playlist is read here rather than in createMediaSource. */
    @Override protected void prepareSourceInternal(TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        try {
            stream = stream(mediaItem.localConfiguration.uri);
            prepareChildSource(null, stream);
        } catch (IOException e) {
            error = e;
        }
    }

    /** The media playlist's segments, each with its #EXTINF duration; a master playlist gives its first variant's. */
    private MediaSource stream(Uri playlist) throws IOException {
        String[] lines = read(playlist).split("\\R");
        if (!lines[0].trim().startsWith("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("Input does not start with the #EXTM3U header.", null);
        }
        ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder()
                .setMediaSourceFactory(segments).setMediaItem(mediaItem);
        boolean variant = false;
        long durationMs = C.TIME_UNSET;
        int count = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) variant = true;
            else if (line.startsWith("#EXTINF:")) {
                durationMs = (long) (Double.parseDouble(line.substring(8).split(",", 2)[0].trim()) * 1000);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Uri uri = UriUtil.resolveToUri(playlist.toString(), line);
                if (variant) return stream(uri);
                builder.add(MediaItem.fromUri(uri), durationMs);
                durationMs = C.TIME_UNSET;
                count++;
            }
        }
        if (count == 0) throw ParserException.createForMalformedManifest("No segments in " + playlist, null);
        return builder.build();
    }

    private String read(Uri uri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(uri));
            return new String(DataSourceUtil.readToEnd(source), StandardCharsets.UTF_8);
        } finally {
            DataSourceUtil.closeQuietly(source);
        }
    }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override protected void onChildSourceInfoRefreshed(Void id, MediaSource source, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return stream.createPeriod(id, allocator, startPositionUs);
    }

    @Override public void releasePeriod(MediaPeriod period) {
        stream.releasePeriod(period);
    }

    @Override protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        stream = null;
        error = null;
    }
}
