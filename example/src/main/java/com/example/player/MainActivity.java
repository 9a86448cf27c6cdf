package com.example.player;

import android.os.Bundle;

import com.brightcove.player.appcompat.BrightcovePlayerActivity;

/**
 * The example: an activity whose layout holds the player view; the base activity finds the view and
 * passes its lifecycle on to it.
 */
public class MainActivity extends BrightcovePlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
