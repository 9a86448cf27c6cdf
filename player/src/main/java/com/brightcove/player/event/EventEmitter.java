package com.brightcove.player.event;

import java.util.Map;

/**
 * The event bus: listeners register for a type and receive every event of that type.
 */
public interface EventEmitter {

    /** Listens to every emitted event of the type; returns a token for the registration. */
    int on(String eventType, EventListener listener);

    /** Listens to the next emitted event of the type only. */
    int once(String eventType, EventListener listener);

    /** Removes every listener. */
    void off();

    /**
     * In EventEmitterImpl this is emit with null properties: the event gets an empty property map
     * and a fresh id, and follows the same main-thread rule as the two-argument emit.
     */
    void emit(String eventType);

    /** Emits to the listeners; off the main thread the dispatch is posted to the main looper, in order. */
    void emit(String eventType, Map<String, Object> properties);

    /** Emits to the listeners on the calling thread. */
    void emitNow(String eventType, Map<String, Object> properties);

    /** Emits the event with the listener under {@link Event#RESPONSE_LISTENER}, so the answering side can answer. */
    void request(String eventType, Map<String, Object> properties, EventListener listener);
}
