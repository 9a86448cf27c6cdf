package com.brightcove.player.event;

import com.brightcove.player.logging.Log;

/**
 * Logs every event of an emitter under a tag: the event type, and with verbose also its
 * properties.
 */
public class EventLogger {

    private final boolean verbose;
    private final String tag;

    public EventLogger(EventEmitter eventEmitter, boolean verbose, String tag) {
        this.verbose = verbose;
        this.tag = tag;
        // Registers for every event type, and nothing here removes it, so it logs for as long as
        // the emitter keeps its listeners.
        eventEmitter.on(EventEmitterImpl.ANY_EVENT, this::log);
    }

    private void log(Event event) {
        Log.d(tag, verbose ? event.getType() + " " + event.properties : event.getType());
    }
}
