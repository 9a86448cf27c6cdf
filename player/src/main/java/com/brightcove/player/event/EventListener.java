package com.brightcove.player.event;

/**
 * Receives the events of the types it was registered for.
 */
public interface EventListener {
    /**
     * With EventEmitterImpl this runs on the main thread for emit, and on the caller's thread for
     * emitNow.
     */
    void processEvent(Event event);
}
