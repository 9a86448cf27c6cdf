package com.example.player;

import android.os.Bundle;

import com.brightcove.player.appcompat.BrightcovePlayerActivity;
import com.brightcove.player.interactivity.InteractivityComponent;
import com.brightcove.player.mediacontroller.ThumbnailComponent;

/**
 * The example: an activity whose layout holds the player view; the base activity finds the view and
 * passes its lifecycle on to it. Interactive overlays and seek-bar thumbnail previews are attached to the view.
 */
public class MainActivity extends BrightcovePlayerActivity {

    InteractivityComponent interactivityComponent;
    ThumbnailComponent thumbnailComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        interactivityComponent = new InteractivityComponent(baseVideoView);
        thumbnailComponent = new ThumbnailComponent(baseVideoView);
        thumbnailComponent.setupPreviewThumbnailController();
    }
}
