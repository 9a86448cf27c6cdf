package com.brightcove.player.mediacontroller.animator;

/**
 * Shows, places and hides the preview thumbnail box of a seek bar.
 */
public interface PreviewAnimator {

    void show();

    /**
     * Hides the box; show can bring it back.
     */
    void hide();

    /** Places the box over the seek bar's thumb. */
    void move();
}
