package com.brightcove.player.mediacontroller;

/**
 * Holds event type names that this package emits.
 */
public final class ThumbnailEventType {

    /**
     * It sets the {@link com.brightcove.player.captioning.PreviewThumbnailFormat}
     * used to load, as value.
     *
     * This event is emitted every time a new {@link Video} is being loaded.
     */
    public static final String THUMBNAIL_FORMAT_SELECTED =
        "thumbnailFormatSelected";
}
