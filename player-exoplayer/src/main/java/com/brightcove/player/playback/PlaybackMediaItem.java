/*
 * Turns a video and its chosen source into a media3 MediaSource for an ExoMediaPlayback. The
 * Factory picks an HLS, DASH or progressive media source factory by delivery type, adds a Widevine
 * DRM session manager when the source lists a Widevine key system or clear-content sessions are
 * turned on, and registers the playback's media-source and DRM listeners on its main handler. Each
 * item keeps the video, source, media source and DRM manager together, and settings made on the
 * Factory affect only the items built after them.
 */
package com.brightcove.player.playback;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.drm.WidevineMediaDrmCallback;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.Collections;
import java.util.Map;

/**
 * One playlist entry of an {@link ExoMediaPlayback}: the video, the source chosen for it and the
 * media3 media source built from that source.
 */
@OptIn(markerClass = UnstableApi.class)
class PlaybackMediaItem {

    /**
     * Looked up in the source's "key_systems" property, which Catalog fills with a map converted
     * from the JSON object.
     */
    private static final String WIDEVINE_KEY_SYSTEM = "com.widevine.alpha";

    final Video video;
    /**
     * Not final, unlike the other fields, so code in this package can reassign it after the item
     * is built.
     */
    Source source;
    final MediaSource mediaSource;
    @Nullable
    final ExoPlayerDrmSessionManager drmSession;
    /**
     * Copied from the factory at build time, so a later setter call on the factory does not change
     * an existing item.
     */
    private final boolean allowHlsChunklessPreparation;

    private PlaybackMediaItem(Video video, Source source, MediaSource mediaSource,
                              @Nullable ExoPlayerDrmSessionManager drmSession, boolean allowHlsChunklessPreparation) {
        this.video = video;
        this.source = source;
        this.mediaSource = mediaSource;
        this.drmSession = drmSession;
        this.allowHlsChunklessPreparation = allowHlsChunklessPreparation;
    }

    boolean getAllowHlsChunklessPreparation() {
        return allowHlsChunklessPreparation;
    }

    /**
     * Builds items for one playback: their media is loaded through the playback's data source
     * factory, and their load and DRM events go to the playback's listeners.
     */
    static class Factory {

        private final ExoMediaPlayback playback;
        /**
         * Both flags stay false until their setters are called.
         */
        private boolean allowHlsChunklessPreparation;
        private boolean useDrmSessionsForClearContent;

        Factory(ExoMediaPlayback playback) {
            this.playback = playback;
        }

        Factory setAllowHlsChunklessPreparation(boolean allowHlsChunklessPreparation) {
            this.allowHlsChunklessPreparation = allowHlsChunklessPreparation;
            return this;
        }

        Factory setUseDrmSessionsForClearContent(boolean useDrmSessionsForClearContent) {
            this.useDrmSessionsForClearContent = useDrmSessionsForClearContent;
            return this;
        }

        /**
         * @throws IllegalArgumentException for a source that is not HLS, DASH or MP4
         */
        PlaybackMediaItem build(Video video, Source source) {
            // Media and HLS manifest loads use the factory built with true; the DASH branch builds
            // a second factory with false for its manifests.
            DataSource.Factory dataSourceFactory = playback.buildDataSourceFactory(playback.getDataSourceFactory(), true);
            MediaSource.Factory mediaSourceFactory;
            switch (source.getDeliveryType()) {
                case HLS:
                    // HLS playlists and segments both load through dataSourceFactory.
                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                            .setAllowChunklessPreparation(allowHlsChunklessPreparation);
                    break;
                case DASH:
                    // The manifest loads are kept off the bandwidth meter, which measures media.
                    mediaSourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                            playback.buildDataSourceFactory(playback.getDataSourceFactory(), false));
                    break;
                case MP4:
                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                    break;
                default:
                    // A source of any other delivery type, such as the UNKNOWN that Catalog gives
                    // an unrecognised MIME type, fails here before any DRM setup or listener
                    // registration.
                    throw new IllegalArgumentException("Unsupported delivery type: " + source.getDeliveryType());
            }

            ExoPlayerDrmSessionManager drmSession = null;
            Object widevine = keySystem(source);
            // A source whose key_systems map holds a Widevine entry gets a session; a clear MP4
            // gets one only when useDrmSessionsForClearContent is true, and then licenseUrl(null)
            // passes a null licence URL.
            if (widevine != null || useDrmSessionsForClearContent) {
                drmSession = new ExoPlayerDrmSessionManager(new WidevineMediaDrmCallback(licenseUrl(widevine),
                        licenseHeaders(video), playback.getDataSourceFactory()), useDrmSessionsForClearContent);
                // The same manager is kept in the item as drmSession, so callers can reach the
                // session that the media source uses.
                mediaSourceFactory.setDrmSessionManagerProvider(drmSession);
            }

            // The media item carries only the source URL; no other MediaItem field is set.
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(source.getUrl()));
            // Both listeners receive their events on the playback's main handler.
            mediaSource.addEventListener(playback.mainHandler, playback.adaptiveMediaSourceEventListener);
            mediaSource.addDrmEventListener(playback.mainHandler, playback.drmEventListener);
            return new PlaybackMediaItem(video, source, mediaSource, drmSession, allowHlsChunklessPreparation);
        }

        @Nullable
        private static Object keySystem(Source source) {
            Object keySystems = source.getProperties().get("key_systems");
            // Null when key_systems is absent, is not a map, or has no Widevine entry.
            return keySystems instanceof Map ? ((Map<?, ?>) keySystems).get(WIDEVINE_KEY_SYSTEM) : null;
        }

        /**
         * The key system entry is the licence URL itself or a map holding it as "license_url".
         */
        @Nullable
        private static String licenseUrl(@Nullable Object keySystem) {
            if (keySystem instanceof Map) {
                Object url = ((Map<?, ?>) keySystem).get("license_url");
                // A map without "license_url" gives null; a value of any other type is turned into
                // a string.
                return url == null ? null : url.toString();
            }
            // A string entry is the licence URL itself and is returned unchanged.
            return keySystem == null ? null : keySystem.toString();
        }

        @SuppressWarnings("unchecked")
        private static Map<String, String> licenseHeaders(Video video) {
            // Any value that is not a map, including a missing property, yields no extra licence
            // headers; a map is passed on as it is.
            Object headers = video.getProperties().get("widevineHeaders");
            return headers instanceof Map ? (Map<String, String>) headers : Collections.emptyMap();
        }
    }
}
