package com.brightcove.player.event;

/**
 * Names of the events on the bus.
 */
public final class EventType {
    /**
     * Types are matched as exact strings, so these must equal what emitters pass.
     */
    public static final String PLAY = "play";
    public static final String SEEK_TO = "seekTo";
    public static final String READY_TO_PLAY = "readyToPlay";

    private EventType() {
    }
}
