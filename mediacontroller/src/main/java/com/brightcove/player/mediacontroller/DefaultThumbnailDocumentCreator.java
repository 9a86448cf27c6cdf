/*
 * Builds each document with a new DefaultTimedThumbnailFilter, so lists of 50 or more thumbnails
 * are resampled before sorting.
 */
package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import java.util.List;

public class DefaultThumbnailDocumentCreator implements ThumbnailDocumentCreator {
    @NonNull
    @Override
    public ThumbnailDocument createThumbnailDocument(@NonNull List<TimedThumbnail> timedThumbnailList) {
        return new DefaultThumbnailDocument(timedThumbnailList, new DefaultTimedThumbnailFilter());
    }
}
