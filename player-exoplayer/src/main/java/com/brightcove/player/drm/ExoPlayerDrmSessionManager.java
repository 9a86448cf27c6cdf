/*
 * Builds one DefaultDrmSessionManager for Widevine on the platform MediaDrm, wired to the given
 * callback for provisioning and key requests, and returns that same manager for every media item.
 * get ignores its argument, so all items whose media source factory uses this provider share one
 * session manager and its sessions.
 */
package com.brightcove.player.drm;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

/**
 * The Widevine session manager of one playlist item, handed to its media source factory.
 */
@OptIn(markerClass = UnstableApi.class)
public class ExoPlayerDrmSessionManager implements DrmSessionManagerProvider {

    private final MediaDrmCallback mediaDrmCallback;
    private final DefaultDrmSessionManager drmSessionManager;

    /**
     * @param useDrmSessionsForClearContent also open sessions for clear video and audio tracks
     */
    public ExoPlayerDrmSessionManager(MediaDrmCallback mediaDrmCallback, boolean useDrmSessionsForClearContent) {
        this.mediaDrmCallback = mediaDrmCallback;
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER);
        // Without this call, clear tracks get no session; with it, sessions are also acquired for
        // clear video and audio tracks.
        if (useDrmSessionsForClearContent) {
            builder.setUseDrmSessionsForClearContent(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO);
        }
        drmSessionManager = builder.build(mediaDrmCallback);
    }

    /**
     * Exposes the callback that the manager built above was given.
     */
    public MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    @NonNull
    @Override
    public DrmSessionManager get(@NonNull MediaItem mediaItem) {
        return drmSessionManager;
    }
}
