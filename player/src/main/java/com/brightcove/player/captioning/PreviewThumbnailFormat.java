package com.brightcove.player.captioning;

import android.net.Uri;

/**
 * Where a video's preview thumbnails (a WebVTT file) are, and the size of their images.
 */
public class PreviewThumbnailFormat {

    /**
     * No thumbnails; compared by identity.
     */
    public static final PreviewThumbnailFormat EMPTY = new PreviewThumbnailFormat(Uri.EMPTY, 0, 0);

    private final Uri uri;
    private final int width;
    private final int height;

    /**
     * Equality is by identity, since no equals is defined: a new instance built from Uri.EMPTY, 0
     * and 0 is not EMPTY.
     */
    public PreviewThumbnailFormat(Uri uri, int width, int height) {
        this.uri = uri;
        this.width = width;
        this.height = height;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "PreviewThumbnailFormat{" + uri + ", " + width + "x" + height + "}";
    }
}
