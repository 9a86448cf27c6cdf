package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.util.List;

/**
 * This interface is responsible for choosing one {@link PreviewThumbnailFormat}.
 */
public interface PreviewThumbnailFormatSelector {

    /**
     * This method is called by the {@link ThumbnailComponent} to select the {@link PreviewThumbnailFormat}.
     * @param previewThumbnailFormatList provided by the {@link Video} object.
     * @return the selected {@link PreviewThumbnailFormat}.
     */
    @NonNull
    PreviewThumbnailFormat select(@NonNull List<PreviewThumbnailFormat> previewThumbnailFormatList);
}
