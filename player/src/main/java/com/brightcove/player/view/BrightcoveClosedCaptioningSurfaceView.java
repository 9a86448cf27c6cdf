package com.brightcove.player.view;

import android.content.Context;

/**
 * @deprecated use {@link BrightcoveSurfaceView} instead
 */
@Deprecated
public class BrightcoveClosedCaptioningSurfaceView extends BrightcoveSurfaceView {

    /**
     * Constructor.
     *
     * @param context the context
     */
    public BrightcoveClosedCaptioningSurfaceView(Context context) {
        // Adds no behaviour of its own; everything comes from the superclass, so callers can
        // switch types directly.
        super(context);
    }

}
