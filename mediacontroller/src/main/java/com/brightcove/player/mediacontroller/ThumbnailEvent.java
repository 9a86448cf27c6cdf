package com.brightcove.player.mediacontroller;

import com.brightcove.player.event.Event;

/**
 * ThumbnailEvent holds properties that are related to showing preview images.
 */
public class ThumbnailEvent extends Event {

    public ThumbnailEvent(String type) {
        super(type);
    }

    /**
     * Property key under which the selected PreviewThumbnailFormat is stored in the format
     * selected event.
     */
    public static final String PREVIEW_THUMBNAIL_FORMAT_SELECTOR = "previewThumbnailFormatSelector";
}
