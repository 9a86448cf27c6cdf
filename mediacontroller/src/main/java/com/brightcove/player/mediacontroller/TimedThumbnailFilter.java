package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Chooses which thumbnails of a list a {@link ThumbnailDocument} keeps.
 */
public interface TimedThumbnailFilter {

    /**
     * Returns the kept thumbnails, never null; the list may be empty.
     */
    @NonNull
    List<TimedThumbnail> filter(@NonNull List<TimedThumbnail> timedThumbnailList);
}
