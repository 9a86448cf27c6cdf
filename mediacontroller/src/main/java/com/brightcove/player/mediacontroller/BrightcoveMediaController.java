/*
 * Adds the inflated controller layout to the video view and wires its seek bar in both directions
 * through the view's emitter. Progress events move the seek bar, and releasing the seek bar emits
 * a seek. The tracking flag, shared by the two listeners, keeps playhead updates off the bar while
 * the user drags it. Both getters look their views up by id on every call, so a layout without
 * those ids gives null, and the seek bar is then left unwired.
 */
package com.brightcove.player.mediacontroller;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts a control bar with a seek bar on a video view: the seek bar follows the playhead, in
 * milliseconds, and seeks where the user lets it go.
 */
public class BrightcoveMediaController {

    private final View controllerView;
    private boolean tracking;

    public BrightcoveMediaController(BaseVideoView baseVideoView, int layoutResId) {
        // The view is passed as parent for layout parameters only, and attachToRoot is false, so
        // the controller is added explicitly on the next line.
        controllerView = LayoutInflater.from(baseVideoView.getContext()).inflate(layoutResId, baseVideoView, false);
        baseVideoView.addView(controllerView);
        final EventEmitter eventEmitter = baseVideoView.getEventEmitter();

        eventEmitter.on("progress", event -> {
            BrightcoveSeekBar seekBar = getBrightcoveSeekBar();
            // The user's drag is not overwritten by the playhead.
            if (seekBar != null && !tracking) {
                // Max and progress come from the same event in milliseconds, so the bar's position
                // is the playhead's share of the duration.
                seekBar.setMax((int) event.getLongProperty("durationLong"));
                seekBar.setProgress((int) event.getLongProperty("playheadPositionLong"));
            }
        });

        BrightcoveSeekBar seekBar = getBrightcoveSeekBar();
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    tracking = false;
                    Map<String, Object> properties = new HashMap<>();
                    // The seek carries the released position in both int and long form; releasing
                    // at 30000 emits seekPosition 30000 and seekPositionLong 30000L.
                    properties.put("seekPosition", seekBar.getProgress());
                    properties.put("seekPositionLong", (long) seekBar.getProgress());
                    eventEmitter.emit(EventType.SEEK_TO, properties);
                }
            });
        }
    }

    public BrightcoveSeekBar getBrightcoveSeekBar() {
        return controllerView.findViewById(R.id.seek_bar);
    }

    public BrightcoveControlBar getBrightcoveControlBar() {
        return controllerView.findViewById(R.id.brightcove_control_bar);
    }
}
