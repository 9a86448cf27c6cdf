package com.brightcove.player.event;

import java.util.Map;

/**
 * The emitter a component uses: it hands every call to the shared emitter it wraps, so all components
 * share one registry. The component's {@link Emits} and {@link ListensFor} lists are documentation
 * only; no event is refused.
 */
public class RegisteringEventEmitter implements EventEmitter {

    private final EventEmitter emitter;
    private final Class<?> component;

    private RegisteringEventEmitter(EventEmitter emitter, Class<?> component) {
        this.emitter = emitter;
        this.component = component;
    }

    public static RegisteringEventEmitter build(EventEmitter emitter, Class<?> component) {
        // Unwrapping means wrappers never nest: every component wraps the same underlying emitter
        // directly.
        if (emitter instanceof RegisteringEventEmitter) {
            emitter = ((RegisteringEventEmitter) emitter).emitter;
        }
        return new RegisteringEventEmitter(emitter, component);
    }

    @Override
    public int on(String eventType, EventListener listener) {
        return emitter.on(eventType, listener);
    }

    @Override
    public int once(String eventType, EventListener listener) {
        return emitter.once(eventType, listener);
    }

    @Override
    public void off() {
        // This clears every listener on the shared emitter, not only this component's.
        emitter.off();
    }

    @Override
    public void emit(String eventType) {
        emitter.emit(eventType);
    }

    @Override
    public void emit(String eventType, Map<String, Object> properties) {
        emitter.emit(eventType, properties);
    }

    @Override
    public void emitNow(String eventType, Map<String, Object> properties) {
        emitter.emitNow(eventType, properties);
    }

    @Override
    public void request(String eventType, Map<String, Object> properties, EventListener listener) {
        emitter.request(eventType, properties, listener);
    }

    @Override
    public String toString() {
        // The component class appears only here, to tell components apart in logs.
        return "RegisteringEventEmitter{" + (component == null ? "" : component.getSimpleName()) + "}";
    }
}
