/*
 * Video view that plays through a seamless surface and player instead of the base view's defaults.
 * init picks the surface class, and addView wraps that surface in a RelativeLayout whose layout
 * params track the view's own. setEventEmitter builds the playback, source, still and display
 * components on the given emitter and keeps a duration updated from "progress" events. seekToLive
 * uses that duration for live streams and otherwise reports an "error" event carrying a localized
 * message.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
     * Loaded once when the class loads; if getBundle throws, the stack trace is printed and
     * nothing else is done.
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
     * Created only when a SeamlessSurfaceView is added, so it stays null until then, which
     * setLayoutParams checks.
     */
    private RelativeLayout relativeLayout;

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

        // Assigned before super.init so the surface class is already in place while the superclass
        // initializes.
        brightcoveSurfaceViewClass = SeamlessSurfaceView.class;
        super.init(context);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        Log.v(TAG, "setLayoutParams: " + params);
        super.setLayoutParams(params);
        // Copies the same params to the wrapper so the wrapped surface follows size changes;
        // skipped before the wrapper exists.
        if (params != null && relativeLayout != null) {
            relativeLayout.setLayoutParams(params);
        }
    }

    @Override
    public void addView(View child) {

        // The recursive addView call below takes the else branch, because a RelativeLayout is not
        // a SeamlessSurfaceView, so the wrapper reaches super.addView.
        if (child instanceof SeamlessSurfaceView) {
            relativeLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.addView(child);
            addView(relativeLayout);
        } else {
            super.addView(child);
        }
    }

    protected void attachMediaController() {

        Log.v(TAG, "attachMediaController");
        // Needs both a seamless player and a controller; the anchor is the parent view when there
        // is one, else this view.
        if (((SeamlessVideoDisplayComponent) videoDisplay).getSeamlessPlayer() != null && mediaController != null) {
            View anchor = getParent() instanceof View ? (View) getParent() : this;
            mediaController.setAnchorView(anchor);
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);

            if (isShown()) {
                // A timeout of 0 keeps the controller showing until it is hidden.
                mediaController.show(0);
            }
        }
    }

    protected void onPrepared() {

        if (onPreparedListener != null) {
            // The listener receives null as its argument, so listeners must not rely on it.
            onPreparedListener.onPrepared(null);
        }
    }

    public void setEventEmitter(EventEmitter eventEmitter) {

        // The stored emitter is a registering wrapper, while the controllers and components below
        // get the emitter as passed in.
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, this.getClass());

        playbackController = new VideoPlaybackController(eventEmitter);
        sourceController = new SeamlessSourceSelectionController(eventEmitter);
        videoStillDisplay = new VideoStillDisplayComponent(imageView, eventEmitter);
        videoDisplay = new SeamlessVideoDisplayComponent(brightcoveSurfaceView, eventEmitter);

        // Called only after all four components above are built.
        initListeners();

        eventEmitter.on("progress", new EventListener() {
            @Default
            public void processEvent(Event event) {

                int maxPosition = event.getIntegerProperty("maxPosition");
                // Values of -1 or less leave duration unchanged; a maxPosition of 120000 sets
                // duration to 120000.
                if (maxPosition > -1) {
                    duration = maxPosition;
                }
            }
        });
    }

    public void seekToLive() {

        if (((SeamlessVideoDisplayComponent) videoDisplay).isLive()) {
            // For live streams this seeks to the position returned by getDuration.
            seekTo(getDuration());
        } else {
            // Nothing is seeked here; the message is looked up by its key and reported through
            // emitErrorEvent.
            emitErrorEvent(resourceBundle.getString(SEEK_TO_LIVE_NOT_LIVE));
        }
    }

    private void emitErrorEvent(String errorMessage) {

        Log.e(TAG, errorMessage);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("errorMessage", errorMessage);
        // The message is logged at error level and sent under the "errorMessage" property of an
        // "error" event.
        eventEmitter.emit("error", properties);
    }

}
