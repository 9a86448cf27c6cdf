/*
 * Base for components that hold an event emitter and register listeners on it; addListener is a
 * shortcut for on.
 */
package com.brightcove.player.event;

/**
 * Base of the components that live on an event bus.
 */
public abstract class AbstractComponent {

    /**
     * Protected and non-final, so subclasses can read or replace it.
     */
    protected EventEmitter eventEmitter;

    public AbstractComponent(EventEmitter eventEmitter) {
        this(eventEmitter, null);
    }

    public AbstractComponent(EventEmitter eventEmitter, Class<?> component) {
        this.eventEmitter = eventEmitter;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    protected void addListener(String eventType, EventListener listener) {
        eventEmitter.on(eventType, listener);
    }
}
