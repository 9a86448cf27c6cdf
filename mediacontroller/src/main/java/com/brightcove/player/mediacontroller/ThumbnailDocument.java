package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * The preview thumbnails of a video, looked up by position.
 */
public interface ThumbnailDocument {

    /**
     * No thumbnails: every lookup gives {@link TimedThumbnail#EMPTY}; compared by identity.
     */
    ThumbnailDocument EMPTY = new ThumbnailDocument() {
        @NonNull
        @Override
        public TimedThumbnail get(long timeInMillis) {
            return TimedThumbnail.EMPTY;
        }

        @NonNull
        @Override
        public List<TimedThumbnail> getAll() {
            return Collections.emptyList();
        }
    };

    /**
     * The thumbnail shown at the position, or {@link TimedThumbnail#EMPTY} when none covers it.
     */
    @NonNull
    TimedThumbnail get(long timeInMillis);

    /**
     * Every thumbnail the document holds; EMPTY gives an immutable empty list.
     */
    @NonNull
    List<TimedThumbnail> getAll();
}
