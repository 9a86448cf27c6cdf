package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Builds a {@link ThumbnailDocument} from the thumbnails read from a thumbnail file.
 */
public interface ThumbnailDocumentCreator {

    /**
     * Must return a document, never null, even for an empty list.
     */
    @NonNull
    ThumbnailDocument createThumbnailDocument(@NonNull List<TimedThumbnail> timedThumbnailList);
}
