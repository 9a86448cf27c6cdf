/*
 * Seek bar that shows a thumbnail preview while the user drags it. The three onBrightcove*
 * tracking callbacks pass each event to every registered OnPreviewChangeListener, in the order the
 * listeners were added. attachPreviewFrameLayout places the thumbnail in a parent frame, builds an
 * animator and registers an inner default listener. That listener shows the preview on touch
 * start, moves it and asks the current PreviewLoader for an image while the user drags, and hides
 * it on touch stop. Before attach runs, and again after reset, the animator is null, so
 * showPreview and hidePreview do nothing.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.mediacontroller.animator.PreviewAnimator;
import com.brightcove.player.mediacontroller.animator.PreviewAnimatorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BrightcovePreviewSeekBar extends BrightcoveSeekBar implements PreviewThumbnailView {

    /**
     * Inflated once in the constructor with no parent; attachPreviewFrameLayout adds it to a
     * frame, and reset or a later attach removes it.
     */
    @NonNull
    private final ThumbnailView mThumbnailView;
    /**
     * addOnPreviewChangeListener keeps this list free of duplicates; each tracking event goes to
     * every entry in insertion order.
     */
    private List<OnPreviewChangeListener> mOnPreviewChangeListeners;
    @Nullable
    private PreviewAnimator mPreviewAnimator;
    @Nullable
    private DefaultPreviewChangeListener mDefaultPreviewChangeListener;
    @Nullable
    private ViewGroup mPreviewParent;
    @NonNull
    private PreviewLoader mPreviewLoader;
    /**
     * Whether a preview may open on touch start, kept apart from the view's own enabled state; the
     * default listener reads it through isPreviewEnabled.
     */
    private boolean mEnabled;
    /**
     * True from a showPreview that reached the animator until the next hidePreview, so the
     * animator's show and hide are called only when the state changes.
     */
    private boolean mShowing;

    public BrightcovePreviewSeekBar(Context context) {
        this(context, null);
    }

    public BrightcovePreviewSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightcovePreviewSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is false, so the thumbnail gets no parent here; it is added to the frame
        // passed to attachPreviewFrameLayout.
        mThumbnailView = (ThumbnailView) LayoutInflater.from(context).inflate(R.layout.thumbnail_layout, (ViewGroup) getParent(), false);
        mOnPreviewChangeListeners = new ArrayList<>();
        // Copies the view's enabled state once; after this, this class changes mEnabled only
        // through setPreviewEnabled.
        setPreviewEnabled(isEnabled());
        // Starts with the no-op loader, so a preview opened before setPreviewLoader is called
        // loads no image.
        mPreviewLoader = PreviewLoader.EMPTY;
    }

    /**
     * Passes on every progress change, including changes made by code; the default listener
     * ignores those where fromUser is false or no preview is showing.
     */
    public void onBrightcoveProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        for (OnPreviewChangeListener onPreviewChangeListener : mOnPreviewChangeListeners) {
            onPreviewChangeListener.onPreview(this, progress, fromUser);
        }
    }

    /**
     * Start and stop events report the current progress of the seek bar passed in.
     */
    public void onBrightcoveStartTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener onPreviewChangeListener : mOnPreviewChangeListeners) {
            onPreviewChangeListener.onStartPreview(this, seekBar.getProgress());
        }
    }

    public void onBrightcoveStopTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener onPreviewChangeListener : mOnPreviewChangeListeners) {
            onPreviewChangeListener.onStopPreview(this, seekBar.getProgress());
        }
    }

    /**
     * Calling this again moves the thumbnail to the new parent and replaces the default listener
     * rather than adding a second one, so the thumbnail is not loaded twice per move.
     */
    @Override
    public void attachPreviewFrameLayout(@NonNull FrameLayout parentFrameLayout,
                                         @NonNull BrightcoveControlBar brightcoveControlBar) {
        if (mPreviewParent != null) {
            mPreviewParent.removeView(mThumbnailView);
        }
        mPreviewParent = parentFrameLayout;
        // The layout params take the thumbnail's own width and height, so it keeps those
        // dimensions inside the frame.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mThumbnailView.getThumbnailWidth(), mThumbnailView.getThumbnailHeight());
        parentFrameLayout.addView(mThumbnailView, layoutParams);
        // Each attach builds a new animator tied to the new parent and control bar, and the
        // previous animator is dropped.
        mPreviewAnimator = new PreviewAnimatorImpl(parentFrameLayout, this, brightcoveControlBar);
        if (mDefaultPreviewChangeListener != null) {
            removeOnPreviewChangeListener(mDefaultPreviewChangeListener);
        }
        mDefaultPreviewChangeListener = new DefaultPreviewChangeListener(mThumbnailView, mPreviewAnimator);
        // A new listener starts with PreviewLoader.EMPTY, so the loader set earlier through
        // setPreviewLoader must be handed over here.
        mDefaultPreviewChangeListener.setPreviewLoader(mPreviewLoader);
        addOnPreviewChangeListener(mDefaultPreviewChangeListener);
        // Starts hidden until a touch start opens the preview.
        mThumbnailView.setVisibility(View.INVISIBLE);
        // Enables the seek bar view itself, which reset disables; the preview flag mEnabled is not
        // touched.
        setEnabled(true);
    }

    @Override
    @NonNull
    public ThumbnailView getThumbnailView() {
        return mThumbnailView;
    }

    @Override
    public boolean isShowingPreview() {
        return mShowing;
    }

    @Override
    public boolean isPreviewEnabled() {
        return mEnabled;
    }

    @Override
    public void showPreview() {
        // Skipped when a preview is already showing or nothing is attached; in the second case
        // mShowing stays false.
        if (!mShowing && mPreviewAnimator != null) {
            mPreviewAnimator.show();
            mShowing = true;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the seek bar (INVISIBLE or GONE) also hides an open preview; VISIBLE leaves the
        // preview as it is.
        if (visibility != View.VISIBLE) {
            hidePreview();
        }
    }

    @Override
    public void hidePreview() {
        if (mShowing && mPreviewAnimator != null) {
            mPreviewAnimator.hide();
            mShowing = false;
        }
    }

    @Override
    public void setPreviewEnabled(boolean previewEnabled) {
        mEnabled = previewEnabled;
    }

    @Override
    public void setPreviewLoader(@NonNull PreviewLoader previewLoader) {
        // Stored so that a later attach passes it to the new default listener, and forwarded now
        // if a default listener already exists.
        mPreviewLoader = Objects.requireNonNull(previewLoader, "PreviewLoader must not be null");
        if (mDefaultPreviewChangeListener != null) {
            mDefaultPreviewChangeListener.setPreviewLoader(mPreviewLoader);
        }
    }

    @Override
    public void addOnPreviewChangeListener(@NonNull OnPreviewChangeListener onPreviewChangeListener) {
        Objects.requireNonNull(onPreviewChangeListener, "OnPreviewChangeListener must not be null");
        // A listener already in the list, by equals, is not added again, so it receives each event
        // only once.
        if (!mOnPreviewChangeListeners.contains(onPreviewChangeListener)) {
            mOnPreviewChangeListeners.add(onPreviewChangeListener);
        }
    }

    @Override
    public void removeOnPreviewChangeListener(@NonNull OnPreviewChangeListener onPreviewChangeListener) {
        Objects.requireNonNull(onPreviewChangeListener, "OnPreviewChangeListener must not be null");
        mOnPreviewChangeListeners.remove(onPreviewChangeListener);
    }

    @Override
    public void reset() {
        // Undoes attach: disables the view, removes the thumbnail, unregisters the default
        // listener, drops the animator and restores the no-op loader. Previews need a new attach
        // and a new setPreviewLoader call before they work again.
        setEnabled(false);
        if (mPreviewParent != null) {
            mPreviewParent.removeView(mThumbnailView);
            mPreviewParent = null;
        }
        if (mDefaultPreviewChangeListener != null) {
            removeOnPreviewChangeListener(mDefaultPreviewChangeListener);
            mDefaultPreviewChangeListener = null;
        }
        mPreviewAnimator = null;
        mPreviewLoader = PreviewLoader.EMPTY;
    }

    /**
     * Non-static so it can read the outer seek bar's getMax(). It keeps its own loader reference,
     * which the outer class updates through setPreviewLoader.
     */
    private class DefaultPreviewChangeListener implements OnPreviewChangeListener {

        @NonNull
        private final ThumbnailView thumbnailView;
        @NonNull
        private final PreviewAnimator previewAnimator;
        @NonNull
        private PreviewLoader previewLoader;

        private DefaultPreviewChangeListener(@NonNull ThumbnailView thumbnailView,
                                             @NonNull PreviewAnimator previewAnimator) {
            this.previewAnimator = Objects.requireNonNull(previewAnimator, "PreviewAnimator must not be null");
            this.thumbnailView = Objects.requireNonNull(thumbnailView, "ThumbnailView must not be null");
            this.previewLoader = PreviewLoader.EMPTY;
        }

        @Override
        public void onStartPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress) {
            Objects.requireNonNull(previewThumbnailView, "PreviewView must not be null");
            // Opens the preview only when previews are enabled, then loads the image for the
            // touch-down position at once instead of waiting for the first progress change.
            if (previewThumbnailView.isPreviewEnabled()) {
                previewThumbnailView.showPreview();
                previewLoader.loadPreview(thumbnailView, progress, getMax());
            }
        }

        @Override
        public void onStopPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress) {
            Objects.requireNonNull(previewThumbnailView, "PreviewView must not be null");
            if (previewThumbnailView.isShowingPreview()) {
                previewThumbnailView.hidePreview();
            }
        }

        @Override
        public void onPreview(@NonNull PreviewThumbnailView previewThumbnailView, int progress, boolean fromUser) {
            Objects.requireNonNull(previewThumbnailView, "PreviewView must not be null");
            // A progress change made by code, such as a playback update, or any change while no
            // preview is open leaves the preview as it is.
            if (fromUser && previewThumbnailView.isShowingPreview()) {
                previewAnimator.move();
                previewLoader.loadPreview(thumbnailView, progress, getMax());
            }
        }

        private void setPreviewLoader(@NonNull PreviewLoader previewLoader) {
            this.previewLoader = Objects.requireNonNull(previewLoader, "PreviewLoader must not be null");
        }
    }
}
