package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar at the bottom of the player that holds the playback controls, the seek bar among them.
 */
public class BrightcoveControlBar extends LinearLayout {

    /**
     * Only the attribute constructor exists, so the bar is made the way layout inflation makes it.
     */
    public BrightcoveControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
