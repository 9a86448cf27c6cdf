/*
 * Wraps media3's HttpMediaDrmCallback and configures it once in the constructor with the licence
 * URL, the HTTP data source factory and each licence header. Provisioning and key requests are
 * then forwarded to it unchanged. The headers are copied at construction, so later changes to the
 * map do not reach requests.
 */
package com.brightcove.player.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Posts Widevine provisioning and key requests over HTTP: key requests go to the source's licence
 * URL with the video's licence request headers.
 */
@OptIn(markerClass = UnstableApi.class)
public class WidevineMediaDrmCallback implements MediaDrmCallback {

    /**
     * The callback of a playback without DRM; its requests fail for want of a licence URL.
     */
    public static final WidevineMediaDrmCallback EMPTY = new WidevineMediaDrmCallback(null, Collections.emptyMap(),
            new androidx.media3.datasource.DefaultHttpDataSource.Factory());

    private final HttpMediaDrmCallback httpCallback;

    public WidevineMediaDrmCallback(@Nullable String licenseUrl, Map<String, String> licenseRequestHeaders,
                                    HttpDataSource.Factory httpDataSourceFactory) {
        httpCallback = new HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory);
        // Each header becomes a key request property, so it is sent with licence requests but not
        // with provisioning requests.
        for (Map.Entry<String, String> header : licenseRequestHeaders.entrySet()) {
            httpCallback.setKeyRequestProperty(header.getKey(), header.getValue());
        }
    }

    @NonNull
    @Override
    public byte[] executeProvisionRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        // Provisioning goes to the URL carried by the request itself, not to the licence URL.
        return httpCallback.executeProvisionRequest(uuid, request);
    }

    @NonNull
    @Override
    public byte[] executeKeyRequest(@NonNull UUID uuid, @NonNull ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
        // Failures come up as MediaDrmCallbackException from the wrapped callback and are passed
        // on unchanged.
        return httpCallback.executeKeyRequest(uuid, request);
    }
}
