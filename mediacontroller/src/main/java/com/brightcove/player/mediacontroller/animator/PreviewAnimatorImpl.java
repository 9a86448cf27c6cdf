/*
 * Places and toggles the preview box held by a PreviewThumbnailView, which is also the seek bar
 * view itself. show places the box before making it visible, so the box never appears at an old
 * position; hide only makes it invisible, so it keeps its layout slot. move works in the given
 * parent's coordinates. It centres the box on the thumb's x, clamps the box inside the parent, and
 * rests its bottom edge on the control bar's top.
 */
package com.brightcove.player.mediacontroller.animator;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.PreviewThumbnailView;
import com.brightcove.player.mediacontroller.ThumbnailView;

/**
 * Shows the thumbnail box of a seek bar centred over its thumb, kept inside the parent and just
 * above the control bar.
 */
public class PreviewAnimatorImpl implements PreviewAnimator {

    private final ViewGroup parent;
    private final PreviewThumbnailView previewThumbnailView;
    private final BrightcoveControlBar controlBar;

    public PreviewAnimatorImpl(ViewGroup parent, PreviewThumbnailView previewThumbnailView,
                               BrightcoveControlBar controlBar) {
        this.parent = parent;
        this.previewThumbnailView = previewThumbnailView;
        this.controlBar = controlBar;
    }

    @Override
    public void show() {
        move();
        previewThumbnailView.getThumbnailView().setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        previewThumbnailView.getThumbnailView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void move() {
        ThumbnailView box = previewThumbnailView.getThumbnailView();
        View seekBar = (View) previewThumbnailView;
        int boxWidth = box.getLayoutParams().width;
        int boxHeight = box.getLayoutParams().height;
        int trackWidth = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        int max = previewThumbnailView.getMax();
        // A max of zero gives a fraction of 0, which puts the thumb at the track's left edge and
        // avoids a division by zero. Example: progress 12000 of max 20000 on a 500 px track is
        // 0.6, or 300 px.
        float fraction = max > 0 ? (float) previewThumbnailView.getProgress() / max : 0;
        float thumbX = offsetInParent(seekBar, true) + seekBar.getPaddingLeft() + fraction * trackWidth;
        // The right clamp is applied before the left one, so a box wider than the parent ends up
        // at 0. Example: parent 400, box 96, thumb at 380 gives min(332, 304) = 304.
        float x = Math.min(thumbX - boxWidth / 2f, parent.getWidth() - boxWidth);
        box.setTranslationX(Math.max(0, x));
        box.setTranslationY(Math.max(0, offsetInParent(controlBar, false) - boxHeight));
    }

    // The view's position in the parent, adding up the offsets of the views in between.
    private float offsetInParent(View view, boolean horizontal) {
        float offset = 0;
        View current = view;
        // Stops at the parent, or when the chain of parents leaves the view tree; in that case the
        // sum runs up to the root instead of the parent.
        while (current != null && current != parent) {
            offset += horizontal ? current.getX() : current.getY();
            ViewParent next = current.getParent();
            current = next instanceof View ? (View) next : null;
        }
        return offset;
    }
}
