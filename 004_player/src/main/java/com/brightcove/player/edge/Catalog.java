package com.brightcove.player.edge;

import androidx.annotation.Nullable;

import com.brightcove.player.network.HttpRequestConfig;

/**
 * Looks videos up in the playback catalog. Placeholder until the catalog is written: there is no
 * catalog instance yet, so callers take the "no catalog" path.
 */
public class Catalog {

    @Nullable
    public static Catalog getInstance() {
        return null;
    }

    public void findVideoByID(String videoId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        listener.onError("No catalog");
    }

    public void findVideoByReferenceID(String referenceId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        listener.onError("No catalog");
    }
}
