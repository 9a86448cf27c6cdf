package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A typed message on the event bus, with a mutable copy of the properties it was emitted with.
 */
public class Event {

    /** Property under which {@link EventEmitter#request} hands the answering side the listener to answer. */
    public static final String RESPONSE_LISTENER = "responseListener";

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public Map<String, Object> properties;
    private final String type;
    private final int id;

    public Event(String type) {
        this(type, null);
    }

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        // The map is copied, so later edits to the caller's map do not reach the event, and
        // listeners' edits do not reach the caller.
        this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        Object givenId = this.properties.get("id");
        // Only an Integer under "id" is used as the id. Any other value, including a Long, is
        // ignored and a fresh id is drawn.
        this.id = givenId instanceof Integer ? (Integer) givenId : getNextId();
    }

    public static int getNextId() {
        return NEXT_ID.incrementAndGet();
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public <T> T getProperty(String key, Class<T> type) {
        Object value = properties.get(key);
        // Null both for a missing key and for a value of another type.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Any number under the key as an int; 0 when it is absent. */
    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        // A non-number also gives 0, and fractions are truncated, so 2.9 gives 2.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** Any number under the key as a long; 0 when it is absent. */
    public long getLongProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public String toString() {
        return "Event{" + type + ", " + properties + "}";
    }
}
