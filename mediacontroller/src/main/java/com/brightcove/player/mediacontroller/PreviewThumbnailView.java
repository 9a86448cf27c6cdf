package com.brightcove.player.mediacontroller;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Wrapping interface for the client application components which are deploying preview thumbnail feature.
 */
public interface PreviewThumbnailView {

    /**
     * Registers an {@link OnPreviewChangeListener} to receive notification of changes related to
     * preview thumbnail frames as the user grabs the thumb or drags it in the seek bar.
     *
     * @param onPreviewChangeListener The on preview change listener to attach to this view.
     */
    void addOnPreviewChangeListener(@NonNull OnPreviewChangeListener onPreviewChangeListener);

    /**
     * Attaches a preview frame layout to this view. This view will set its bound to the bound of
     * the FrameLayout. You can also specify a {@link BrightcoveControlBar} to make it sticky on
     * the thumbnail.
     * <p>
     * Note that you don't necessary have to attach a frame layout if you are moving this view
     * elsewhere.
     *
     * @param frameLayout The FrameLayout for binding the thumbnail image view.
     * @param controlBar The control bar to make it sticky on the thumbnail image.
     */
    void attachPreviewFrameLayout(
        @NonNull final FrameLayout frameLayout,
        @NonNull BrightcoveControlBar controlBar
    );

    /**
     * Returns a {@link ThumbnailView} used by this PreviewThumbnailView.
     * @return a {@link ThumbnailView} used for showing preview thumbnails.
     */
    @NonNull ThumbnailView getThumbnailView();

    /**
     * Same as {@link android.widget.SeekBar#getMax()}.
     *
     * @return The maximum value that this SeekBar can obtain.
     */
    int getMax();

    /**
     * Same as {@link android.widget.SeekBar#getProgress()}.
     *
     * @return The current progress level.
     */
    int getProgress();

    /**
     * Gets the current horizontal offset of the thumb in pixels.
     *
     * @return The current horizontal offset in pixels.
     */
    int getThumbOffset();

    /**
     * Hides the preview frame and clears resources.
     */
    void hidePreview();

    /**
     * Returns {@code true} is the Preview Thumbnails are enabled.
     * @return A {@code boolean} which is {@code true} if Preview Thumbnails feature is enabled
     */
    boolean isPreviewEnabled();

    /**
     * Checks if the preview thumbnail view is displaying or not.
     * @return {@code true} if the thumbnail view is displaying
     */
    boolean isShowingPreview();

    /**
     * Resets the state of this preview thumbnail view.
     */
    void reset();

    /**
     * Controls whether or not the generation of the thumbnail frames is allowed.
     * It can and should be called in the video lifecycle events.
     *
     * @param isEnabled A boolean indicating if the thumbnail generation is enabled or disabled.
     */
    void setPreviewEnabled(boolean isEnabled);

    /**
     * If you want to manually show the preview image, call this method.
     */
    void showPreview();

    /**
     * Sets the PreviewLoader which this PreviewThumbnail should refer to
     * @param previewLoader The {@link PreviewLoader} to be set by this PreviewThumbnailView.
     */
    void setPreviewLoader(@NonNull PreviewLoader previewLoader);

    /**
     * Unregisters a previously registered {@link OnPreviewChangeListener} so that it will no
     * longer receive notification of changes related to preview frames.
     *
     * @param onPreviewChangeListener The previously registered on preview change listener.
     */
    void removeOnPreviewChangeListener(@NonNull OnPreviewChangeListener onPreviewChangeListener);

    /**
     * OnPreviewChangeListener notifies client components when preview thumbnail is changed.
     * e.g.: The onPreview method gets called when the preview frame changes.
     */
    interface OnPreviewChangeListener {

        /**
         * Notification that the progress level is going to be changed and has started tracking.
         * onStartPreview between onPreview and onStopPreview, the progress may increase, decrease,
         * or not change at all.
         *
         * @param previewThumbnailView The PreviewThumbnailView that is showing the preview image.
         * @param progress The user's initial progress level.
         *
         * @see OnPreviewChangeListener#onPreview(PreviewThumbnailView, int, boolean)
         * @see OnPreviewChangeListener#onStopPreview
         */
        void onStartPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress);

        /**
         * Notification that the progress level has changed. Clients can use the {@code fromUser}
         * parameter to distinguish user-initiated changes from those that occurred programmatically.
         *
         * @param previewThumbnailView The PreviewThumbnail that is showing the preview image.
         * @param progress the new progress level.
         * @param fromUser {@code true} if the progress change was initiated by the user.
         *
         * @see OnPreviewChangeListener#onStartPreview
         * @see OnPreviewChangeListener#onStopPreview
         */
        void onPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress, boolean fromUser);

        /**
         * Notification that the progress level has stopped changing.
         *
         * @param previewThumbnailView The PreviewThumbnail that is showing the preview image.
         * @param progress The final progress level.
         *
         * @see OnPreviewChangeListener#onStartPreview
         * @see OnPreviewChangeListener#onPreview(PreviewThumbnailView, int, boolean)
         */
        void onStopPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress);
    }
}
