/*
 * Sets up playback in a fixed order: super.onCreate, then setContentView, and only then reads
 * baseVideoView and its emitter, because the bound view is needed from there on. The player
 * listener ties the player's surface and visibility to a SurfaceView placed beneath the view's
 * other children, and re-emits video size changes on the emitter. Without a data URI in the
 * intent, everything is still set up but nothing is loaded.
 */
package com.example.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.brightcove.player.appcompat.BrightcovePlayerActivity;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.interactivity.InteractivityComponent;
import com.brightcove.player.mediacontroller.ThumbnailComponent;
import com.brightcove.player.playback.ExoMediaPlayback;
import com.brightcove.player.playback.ExoPlaybackNotification;
import com.brightcove.player.playback.PlaybackNotification;
import com.brightcove.player.playback.PlaybackNotificationConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The example: an activity whose layout holds the player view; the base activity finds the view and
 * passes its lifecycle on to it. An ExoMediaPlayback plays the video whose URL the intent carries, on a
 * surface inside the view, with a background-playback notification; interactive overlays and seek-bar
 * thumbnail previews are attached to the view.
 */
public class MainActivity extends BrightcovePlayerActivity {

    ExoMediaPlayback playback;
    InteractivityComponent interactivityComponent;
    ThumbnailComponent thumbnailComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventEmitter eventEmitter = baseVideoView.getEventEmitter();
        SurfaceView surfaceView = new SurfaceView(this);
        // Index 0 puts the surface behind every other child of the view, including the controller
        // the thumbnail component inflates later.
        baseVideoView.addView(surfaceView, 0);

        playback = new ExoMediaPlayback(this, eventEmitter);
        playback.addListener(new ExoMediaPlayback.Listener() {
            public void onPlayerInitialized() {
                // The player exists only once it has been initialized, so the surface is attached
                // here rather than right after construction.
                playback.getPlayer().setVideoSurfaceView(surfaceView);
            }

            public void onPlayerReleased() {
            }

            public void onSetProjectionFormat() {
            }

            public void onHideRenderView() {
                surfaceView.setVisibility(View.INVISIBLE);
            }

            public void onShowRenderView() {
                surfaceView.setVisibility(View.VISIBLE);
            }

            public void onVideoSizeChanged(int width, int height) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("width", width);
                properties.put("height", height);
                // Gives the decoded size to the rest of the player as a videoSizeKnown event with
                // width and height.
                eventEmitter.emit("videoSizeKnown", properties);
            }

            public void onConfigureSurface() {
            }
        });
        playback.setPlaybackNotification(new ExoPlaybackNotification(baseVideoView));
        // All stream types are enabled for the background-playback notification.
        playback.setNotificationConfig(new PlaybackNotificationConfig(this)
                .setStreamTypes(PlaybackNotification.StreamType.values()));

        interactivityComponent = new InteractivityComponent(baseVideoView);
        thumbnailComponent = new ThumbnailComponent(baseVideoView);
        thumbnailComponent.setupPreviewThumbnailController();

        Uri video = getIntent().getData();
        // A launch without data leaves the player with no source.
        if (video != null) {
            playback.setVideoPath(video.toString());
        }
    }
}
