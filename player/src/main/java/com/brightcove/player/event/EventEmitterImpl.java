/*
 * Implements the event bus with a map from event type to its registrations in order. emit builds
 * an Event and dispatches it at once on the main thread, or when no main looper exists, and
 * otherwise posts the dispatch to a lazily created main-thread Handler; emitNow dispatches on the
 * caller's thread. dispatch snapshots the type's listeners followed by the wildcard listeners,
 * then calls each outside the lock, skipping any removed meanwhile, so a listener may register or
 * call off without disturbing the loop.
 */
package com.brightcove.player.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event bus. Listeners of a type are called in registration order, from a snapshot taken when the
 * event is dispatched; listeners registered for {@link #ANY_EVENT} receive every event.
 */
public class EventEmitterImpl implements EventEmitter {

    public static final String ANY_EVENT = "*";

    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger();

    /**
     * Guarded by this object's monitor; each list keeps registration order.
     */
    private final Map<String, List<Registration>> registrations = new HashMap<>();
    private Handler mainHandler;

    @Override
    public int on(String eventType, EventListener listener) {
        return register(eventType, listener, false);
    }

    @Override
    public int once(String eventType, EventListener listener) {
        return register(eventType, listener, true);
    }

    /**
     * Marking each registration removed, not only clearing the map, stops listeners already in a
     * running dispatch's snapshot from being called.
     */
    @Override
    public synchronized void off() {
        for (List<Registration> list : registrations.values()) {
            for (Registration registration : list) {
                registration.removed = true;
            }
        }
        registrations.clear();
    }

    @Override
    public void emit(String eventType) {
        emit(eventType, null);
    }

    @Override
    public void emit(String eventType, Map<String, Object> properties) {
        Event event = new Event(eventType, properties);
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null || mainLooper == Looper.myLooper()) {
            dispatch(event);
        } else {
            // Created lazily under the lock so concurrent callers share one Handler.
            synchronized (this) {
                if (mainHandler == null) {
                    mainHandler = new Handler(mainLooper);
                }
            }
            mainHandler.post(() -> dispatch(event));
        }
    }

    @Override
    public void emitNow(String eventType, Map<String, Object> properties) {
        dispatch(new Event(eventType, properties));
    }

    @Override
    public void request(String eventType, Map<String, Object> properties, EventListener listener) {
        // Copies the caller's map so adding the response listener does not change it.
        Map<String, Object> requestProperties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        requestProperties.put(Event.RESPONSE_LISTENER, listener);
        emit(eventType, requestProperties);
    }

    private synchronized int register(String eventType, EventListener listener, boolean once) {
        Registration registration = new Registration(eventType, listener, once);
        List<Registration> list = registrations.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            registrations.put(eventType, list);
        }
        list.add(registration);
        return registration.token;
    }

    private void dispatch(Event event) {
        List<Registration> snapshot = new ArrayList<>();
        synchronized (this) {
            // Listeners of the type come before wildcard ones, each group in registration order.
            for (String key : new String[]{event.getType(), ANY_EVENT}) {
                List<Registration> list = registrations.get(key);
                if (list != null) {
                    snapshot.addAll(list);
                }
            }
        }
        for (Registration registration : snapshot) {
            synchronized (this) {
                if (registration.removed) {
                    continue;
                }
                // A once listener is removed under the lock before it runs, so a nested emit of
                // the same type from inside it cannot call it again.
                if (registration.once) {
                    registration.removed = true;
                    List<Registration> list = registrations.get(registration.eventType);
                    if (list != null) {
                        list.remove(registration);
                    }
                }
            }
            // Called outside the lock, so other threads can register or emit while a listener
            // runs.
            registration.listener.processEvent(event);
        }
    }

    private static final class Registration {
        /**
         * Tokens come from one counter shared by all instances, so each registration gets a
         * distinct token.
         */
        final int token = NEXT_TOKEN.incrementAndGet();
        final String eventType;
        final EventListener listener;
        final boolean once;
        boolean removed;

        Registration(String eventType, EventListener listener, boolean once) {
            this.eventType = eventType;
            this.listener = listener;
            this.once = once;
        }
    }
}
