package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that reports its changes to its own onBrightcove* methods, for subclasses, and then
 * to the listener set with {@link #setOnSeekBarChangeListener}.
 */
public class BrightcoveSeekBar extends SeekBar {

    /**
     * The single outside listener; setting another replaces it, and null stops outside
     * notifications.
     */
    private OnSeekBarChangeListener onSeekBarChangeListener;

    public BrightcoveSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Installed last, so no change made while constructing reaches a subclass before its
        // own constructor has run.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The subclass hook runs first, so a preview seek bar reacts before the outside
                // listener, e.g. before the media controller emits its seek.
                onBrightcoveProgressChanged(seekBar, progress, fromUser);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onBrightcoveStartTrackingTouch(seekBar);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onBrightcoveStopTrackingTouch(seekBar);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * Sets the listener told of changes after this seek bar's own handling.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Does not call super: the forwarding listener installed in the constructor must stay in
        // place, or the onBrightcove* hooks would stop firing.
        onSeekBarChangeListener = listener;
    }

    /**
     * Empty hooks for subclasses; this class itself does nothing with the events.
     */
    public void onBrightcoveProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onBrightcoveStartTrackingTouch(SeekBar seekBar) {
    }

    public void onBrightcoveStopTrackingTouch(SeekBar seekBar) {
    }
}
