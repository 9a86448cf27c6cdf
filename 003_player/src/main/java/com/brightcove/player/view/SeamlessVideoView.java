/*
 * Adapts BrightcoveVideoView to the seamless playback components. init installs
 * SeamlessSurfaceView before the base setup, and setEventEmitter creates a seamless source
 * controller and display component that share the given emitter. The media controller is attached
 * only once the display has a seamless player. Duration is kept up to date from "progress" events.
 * seekToLive either jumps to that duration or reports an error message loaded from the
 * "SeamlessMessages" bundle.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brightcove.player.controller.SeamlessSourceSelectionController;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.display.SeamlessVideoDisplayComponent;
import com.brightcove.player.display.VideoStillDisplayComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.RegisteringEventEmitter;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SeamlessVideoView extends BrightcoveVideoView {

    private static final String TAG = SeamlessVideoView.class.getSimpleName();
    private static final String SEEK_TO_LIVE_NOT_LIVE = "seekToLiveNotLive";

    /**
     * Loaded once by the static block below. If getBundle throws, the stack trace is printed and
     * the field stays null.
     */
    private static ResourceBundle resourceBundle;

    static {
        try {
            resourceBundle = ResourceBundle.getBundle("SeamlessMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Necessary constructor
     *
     * @param context from the Android view system
     */
    public SeamlessVideoView(Context context) {
        super(context);
    }

    public SeamlessVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeamlessVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        // Assigned before super.init runs, so the field already names the seamless surface class
        // during base initialisation.
        brightcoveSurfaceViewClass = SeamlessSurfaceView.class;
        super.init(context);
    }

    @Override
    protected void attachMediaController() {

        Log.v(TAG, "attachMediaController");
        // Returns early while the display has no seamless player yet. The cast relies on
        // setEventEmitter having installed a SeamlessVideoDisplayComponent.
        if(((SeamlessVideoDisplayComponent)videoDisplay).getSeamlessPlayer() == null) {
            return;
        }
        if (mediaController != null) {
            View anchorView = getParent() instanceof View ?
                    (View) getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
            if (isShown()) {
                // A timeout of 0 keeps the controller visible until hide() is called.
                mediaController.show(0);
            }
        }
    }

    @Override
    protected void onPrepared() {
        if (onPreparedListener != null) {
            // The listener receives null in place of a MediaPlayer, so it must not use its
            // argument.
            onPreparedListener.onPrepared(null);
        }
    }

    @Override
    public void setEventEmitter(EventEmitter eventEmitter) {
        // Only the view's own field gets the RegisteringEventEmitter wrapper. The controllers,
        // components and the progress listener below all use the emitter that was passed in.
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, getClass());
        playbackController = new VideoPlaybackController(eventEmitter);
        sourceController = new SeamlessSourceSelectionController(eventEmitter);
        videoStillDisplay = new VideoStillDisplayComponent(imageView, eventEmitter);
        videoDisplay = new SeamlessVideoDisplayComponent(brightcoveSurfaceView, eventEmitter);
        initListeners();

        eventEmitter.on("progress", new EventListener() {
            @Default
            public void processEvent(Event e) {
                int duration = e.getIntegerProperty("maxPosition");
                // Negative values leave the previous duration in place. For example, maxPosition
                // 120000 sets duration to 120000, while -1 changes nothing.
                if (duration > -1) {
                    SeamlessVideoView.this.duration = duration;
                }
            }
        });
    }

    /**
     * This method will move the playhead to the end of the current video
     * if it is live; otherwise an error event is emitted.
     */
    @Override
    public void seekToLive() {
        if(((SeamlessVideoDisplayComponent) videoDisplay).isLive()) {
            // Seeking to the duration places the playhead at the current end of the live stream.
            seekTo(getDuration());
        } else {
            emitErrorEvent(resourceBundle.getString(SEEK_TO_LIVE_NOT_LIVE));
        }
    }

    private void emitErrorEvent(String errorMessage) {
        Log.e(TAG, errorMessage);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("errorMessage", errorMessage);
        eventEmitter.emit("error", properties);
    }
}
