/*
 * Hosts the player's surface and caption view and owns one EventEmitter shared by everything
 * attached to it. Listeners registered in the constructor keep the last video size, turn setVideo
 * into didSetVideo, switch full screen on request and show caption text. The view itself emits
 * readyToPlay when a hosted surface is created and configurationChanged when the configuration
 * changes. Entering full screen saves the layout size that leaving it restores, and the measured
 * video size is fitted into the current view size on each call.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brightcove.player.captioning.ShadowlessBackgroundSpan;
import com.brightcove.player.controller.BrightcoveClosedCaptioningController;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * The player view: owns the event emitter that playbacks and components share, and reports
 * video, size, full-screen and configuration changes on it.
 */
public class BaseVideoView extends FrameLayout {

    /**
     * These three flags are added on entering full screen and cleared on leaving it; all other
     * system UI flags are left untouched.
     */
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final EventEmitter eventEmitter;
    private final BrightcoveClosedCaptioningController closedCaptioningController;
    private final TextView closedCaptioningView;

    /**
     * The last size from videoSizeKnown; both stay 0 until the first such event.
     */
    private int videoWidth;
    private int videoHeight;

    private boolean fullScreen;
    /**
     * Whether layout params existed when full screen was entered; leaving restores the saved width
     * and height only when this is true.
     */
    private boolean hasSavedLayout;
    private int savedLayoutWidth;
    private int savedLayoutHeight;

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        eventEmitter = new EventEmitterImpl();

        // Registered first, so every other videoSizeKnown listener already sees the new size.
        eventEmitter.on("videoSizeKnown", event -> {
            videoWidth = event.getIntegerProperty("width");
            videoHeight = event.getIntegerProperty("height");
        });
        eventEmitter.on("setVideo", event -> {
            // Only a Video under "video" is forwarded as didSetVideo; any other value, or a
            // missing key, emits nothing.
            Object video = event.properties.get("video");
            if (video instanceof Video) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("video", video);
                eventEmitter.emit("didSetVideo", properties);
            }
        });
        // Both listeners act on every request, and the private methods emit their did event even
        // when the state was already as asked.
        eventEmitter.on("enterFullScreen", event -> enterFullScreen());
        eventEmitter.on("exitFullScreen", event -> exitFullScreen());

        // Captions: white text on a dark line background at the bottom, hidden while empty.
        closedCaptioningView = new TextView(context);
        closedCaptioningView.setTextColor(Color.WHITE);
        closedCaptioningView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closedCaptioningView.setVisibility(View.GONE);
        addView(closedCaptioningView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Each caption event replaces the shown text with its "text" property.
        eventEmitter.on("caption", event -> showCaption(event.properties.get("text")));

        closedCaptioningController = new BrightcoveClosedCaptioningController(this, context);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public BrightcoveClosedCaptioningController getClosedCaptioningController() {
        return closedCaptioningController;
    }

    /**
     * The direct child that shows the text of each caption event.
     */
    @Nullable
    public View getClosedCaptioningView() {
        return closedCaptioningView;
    }

    /**
     * The width of the picture fitted into this view, keeping its aspect ratio; the video width
     * while this view has no size; 0 before any videoSizeKnown.
     */
    public int getMeasuredVideoWidth() {
        return fitVideoSize()[0];
    }

    /**
     * The height of the picture fitted into this view, keeping its aspect ratio; the video height
     * while this view has no size; 0 before any videoSizeKnown.
     */
    public int getMeasuredVideoHeight() {
        return fitVideoSize()[1];
    }

    /**
     * Called by a hosted {@link BrightcoveSurfaceView} once its surface exists; emits readyToPlay.
     */
    public void onSurfaceCreated() {
        eventEmitter.emit("readyToPlay");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Map<String, Object> properties = new HashMap<>();
        properties.put("configuration", newConfig);
        eventEmitter.emit("configurationChanged", properties);
    }

    private void showCaption(@Nullable Object text) {
        // Null or "" clears the text and hides the view, so it takes no space between captions.
        if (text == null || text.toString().isEmpty()) {
            closedCaptioningView.setText(null);
            closedCaptioningView.setVisibility(View.GONE);
            return;
        }
        SpannableString caption = new SpannableString(text.toString());
        // 4 dp of padding converted to pixels; at a density of 2.0 this is 8 px.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        // The span draws a background box behind each line, placed by the caption view's centre
        // alignment, across the whole text.
        caption.setSpan(new ShadowlessBackgroundSpan(0xCC000000, padding, closedCaptioningView.getTextAlignment()),
                0, caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        closedCaptioningView.setText(caption);
        closedCaptioningView.setVisibility(View.VISIBLE);
    }

    private int[] fitVideoSize() {
        // Without a known video size there is nothing to fit, so 0×0 is returned.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new int[] {0, 0};
        }
        // getWidth is 0 before the first layout, so the measured size is used until then.
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
        // With no view size yet, the raw video size is returned unscaled.
        if (width <= 0 || height <= 0) {
            return new int[] {videoWidth, videoHeight};
        }
        // A picture wider than the view fills its width, otherwise its height.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            // Reached when cross-multiplying finds the picture relatively wider; long math keeps
            // the products from overflowing int. For example, 1920×1080 in a 1000×1000 view gives
            // 1920000 > 1080000, so the result is 1000×(1000·1080/1920) = 1000×562.
            return new int[] {width, (int) ((long) width * videoHeight / videoWidth)};
        }
        // For example, 1080×1920 in a 1000×1000 view fills the height, 1000, with a width of
        // 1000·1080/1920 = 562.
        return new int[] {(int) ((long) height * videoWidth / videoHeight), height};
    }

    private void enterFullScreen() {
        // The guard keeps a second enter from overwriting the saved layout size with MATCH_PARENT.
        if (!fullScreen) {
            fullScreen = true;
            ViewGroup.LayoutParams params = getLayoutParams();
            hasSavedLayout = params != null;
            if (params != null) {
                savedLayoutWidth = params.width;
                savedLayoutHeight = params.height;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }
            setSystemUiVisibility(getSystemUiVisibility() | FULL_SCREEN_FLAGS);
        }
        eventEmitter.emit("didEnterFullScreen");
    }

    private void exitFullScreen() {
        if (fullScreen) {
            fullScreen = false;
            ViewGroup.LayoutParams params = getLayoutParams();
            // Both the current params and the saved values must exist; otherwise the layout size
            // is left as it is.
            if (params != null && hasSavedLayout) {
                params.width = savedLayoutWidth;
                params.height = savedLayoutHeight;
                setLayoutParams(params);
            }
            setSystemUiVisibility(getSystemUiVisibility() & ~FULL_SCREEN_FLAGS);
        }
        eventEmitter.emit("didExitFullScreen");
    }
}
