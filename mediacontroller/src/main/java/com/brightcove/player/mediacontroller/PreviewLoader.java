/*
 * Contract for giving a loader a thumbnail document and asking it to show the image for a seek bar
 * position.
 */
package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

public interface PreviewLoader {

    /**
     * No-op loader that the seek bar uses as its starting and reset value instead of null.
     */
    PreviewLoader EMPTY = new PreviewLoader() {

        @Override
        public void setThumbnailDocument(@NonNull ThumbnailDocument thumbnailDocument) {

        }

        @Override
        public void loadPreview(@NonNull ThumbnailView thumbnailView, long seekBarPosition, long seekBarMax) {

        }
    };

    void setThumbnailDocument(@NonNull ThumbnailDocument thumbnailDocument);

    void loadPreview(@NonNull ThumbnailView thumbnailView, long seekBarPosition, long seekBarMax);
}
