/*
 * A video view that swaps the base view's surface and display for seamless versions and adds
 * closed-caption and live-seek support. init sets the surface class before the base initialisation
 * runs; setEventEmitter must then be called, as it builds the controllers, the seamless display
 * component and the caption controller, registers the listeners, and adds a "progress" listener
 * that fills in a missing duration. seekToLive and the caption check ask the display component
 * about its live state and current player, and report the outcome as "error" or
 * "captionsAvailable" events.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brightcove.player.controller.BrightcoveClosedCaptioningController;
import com.brightcove.player.controller.SeamlessSourceSelectionController;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.display.SeamlessVideoDisplayComponent;
import com.brightcove.player.display.VideoStillDisplayComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.model.Video;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;
import com.visualon.OSMPUtils.voOSProgramInfo;
import com.visualon.OSMPUtils.voOSStreamInfo;
import com.visualon.OSMPUtils.voOSSubtitleInfo;
import com.visualon.OSMPUtils.voOSTrackInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

@Emits(
        // Core events (inherit from super)
        events = {
                // error is emitted when seeking to live on a video that is not live.
                "error",
                // captionsAvailable is emitted when the closed caption check has run.
                "captionsAvailable",
        }
)
public class SeamlessVideoView extends BrightcoveVideoView {

    private final static String TAG = SeamlessVideoView.class.getSimpleName();

    // Key looked up in the "SeamlessMessages" bundle for the error text that seekToLive emits.
    private static final String SEEK_TO_LIVE_NOT_LIVE = "seekToLiveNotLive";

    /**
     * ResourceBundle for displaying error messages.
     */
    private static ResourceBundle resourceBundle;

    static {
        // Loaded once per class; a load failure is printed and leaves the field unset.
        try {
            resourceBundle = ResourceBundle.getBundle("SeamlessMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Created in setEventEmitter, so it is null until that call and its getter returns null before
    // then.
    private BrightcoveClosedCaptioningController brightcoveClosedCaptioningController;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////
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
        // Assigned before super.init(context) runs, so the value is already in place for anything
        // that base initialisation reads.
        brightcoveSurfaceViewClass = SeamlessSurfaceView.class;
        super.init(context);
    }

    protected boolean hasPlayer() {
        // Casts videoDisplay, so it relies on setEventEmitter having installed a
        // SeamlessVideoDisplayComponent.
        return ((SeamlessVideoDisplayComponent) videoDisplay).getSeamlessPlayer() != null;
    }

    protected void onPrepared() {
        if (onPreparedListener != null) {
            // Passes null as the player argument to the prepared listener.
            onPreparedListener.onPrepared(null);
        }
    }

    public void setEventEmitter(EventEmitter eventEmitter) {
        // Only the field holds the registering wrapper; the controllers and display components
        // below receive the parameter itself, since the parameter name shadows the field.
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, getClass());

        playbackController = new VideoPlaybackController(eventEmitter);
        sourceController = new SeamlessSourceSelectionController(eventEmitter);

        videoStillDisplay = new VideoStillDisplayComponent(imageView, eventEmitter);
        videoDisplay = new SeamlessVideoDisplayComponent(brightcoveSurfaceView, eventEmitter);
        brightcoveClosedCaptioningController = new BrightcoveClosedCaptioningController(this, getContext());
        // Runs after every component has been created, so the listeners are set up once all of
        // them exist.
        initListeners();
        // Manage the video duration being 0 on first load of the video.
        addListener("progress", new EventListener() {
            @Default
            public void processEvent(Event event) {
                // For example, a progress event with duration 0 and maxPosition 120000 sets the
                // view's duration to 120000; if maxPosition is also 0 or below, duration is left
                // unchanged.
                int duration = event.getIntegerProperty("duration");
                if (duration <= 0) {
                    duration = event.getIntegerProperty("maxPosition");
                    if (duration > 0) {
                        Log.d(TAG, String.format("Changing duration to %d.", duration));
                        SeamlessVideoView.this.duration = duration;

                    }
                }
            }
        });
    }

    /**
     * Seeks to the current video's duration if the video is live.
     * The current video's duration is the position at which the live video is currently playing.
     * An error event is emitted if the current playing video is not a live video.
     */
    public void seekToLive() {
        // A live video seeks to getDuration(), which for live content is the current live
        // position; otherwise the bundle's message is emitted as an "error" event.
        if (((SeamlessVideoDisplayComponent) videoDisplay).isLive()) {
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

    protected void setChildLayoutParams(ViewGroup.LayoutParams params) {
        // Does nothing until videoDisplay exists. When the surface sits inside a RelativeLayout,
        // that parent is resized and centred instead of the surface itself.
        ViewParent parent = brightcoveSurfaceView.getParent();
        if (videoDisplay != null) {
            if (parent instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) parent;
                FrameLayout.LayoutParams newParams =
                        new FrameLayout.LayoutParams(params.width, params.height);
                newParams.gravity = Gravity.CENTER;
                layout.setLayoutParams(newParams);
            } else {
                FrameLayout.LayoutParams newParams =
                        new FrameLayout.LayoutParams(params.width, params.height);
                newParams.gravity = Gravity.CENTER;
                brightcoveSurfaceView.setLayoutParams(newParams);
            }
            // The still image is resized to the same centred size only while it is visible.
            if (imageView.getVisibility() == VISIBLE) {
                FrameLayout.LayoutParams newParams =
                        new FrameLayout.LayoutParams(params.width, params.height);
                newParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(newParams);
            }
        }
    }

    public BrightcoveClosedCaptioningController getClosedCaptioningController() {
        return brightcoveClosedCaptioningController;
    }

    protected void setupClosedCaptioningRendering(Video video) {
        Log.v(TAG, "setupClosedCaptioningRendering:");

        // Look for any track of the first program that carries subtitle info.
        SeamlessVideoDisplayComponent display = (SeamlessVideoDisplayComponent) videoDisplay;
        boolean hasSubtitles = false;
        if (display != null) {
            voOSBasePlayer player = display.getSeamlessPlayer();
            if (player != null) {
                // Only program index 0 is inspected; any stream's track carrying non-null subtitle
                // info sets the flag, and the loops run to the end without stopping early.
                voOSProgramInfo prog = (voOSProgramInfo) player.GetProgramInfo(0);
                if (prog != null) {
                    voOSStreamInfo[] streams = prog.getStreamInfo();
                    if (streams != null) {
                        for (int s = 0; s < streams.length; ++s) {
                            voOSTrackInfo[] tracks = streams[s].getTrackInfo();
                            if (tracks != null) {
                                for (int t = 0; t < tracks.length; ++t) {
                                    voOSSubtitleInfo info = tracks[t].getSubtitleInfo();
                                    if (info != null) {
                                        hasSubtitles = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        Map<String, Object> properties = new HashMap<String, Object>();
        // The result travels under the property key "boolean" and is emitted even when no player
        // or program was found, in which case it is false.
        properties.put("boolean", Boolean.valueOf(hasSubtitles));
        eventEmitter.emit("captionsAvailable", properties);

        // The caption controller is switched to HLS mode whatever the subtitle check found.
        brightcoveClosedCaptioningController.setHLS(true);
    }

}
