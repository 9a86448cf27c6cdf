package com.brightcove.player.controller;

import com.brightcove.player.event.EventEmitter;

public class SeamlessSourceSelectionController extends DefaultSourceSelectionController {
    /**
     * Constructor
     *
     * @param eventEmitter the event bus for the player
     */
    public SeamlessSourceSelectionController(EventEmitter eventEmitter) {
        super(eventEmitter);
    }

    @Override
    int getMinimumHLSVersion() {
        // This controller needs HLS version 10 or higher, while the default controller uses its
        // own minimum.
        return 10;
    }
}
