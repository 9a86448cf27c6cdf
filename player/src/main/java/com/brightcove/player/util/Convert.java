/*
 * Turns values into text: toString maps null to "", and toJsonString uses one shared Gson that
 * writes and reads java.util.Date values as UTC timestamps with milliseconds.
 */
package com.brightcove.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between values and their text forms.
 */
public final class Convert {

    /**
     * For example, the epoch instant formats as 1970-01-01T00:00:00.000Z; the Z is literal text,
     * so the zone comes from the formatter and not from the string.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Convert() {
    }

    /** The value's text; "" for null. */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toJsonString(Object value) {
        return Lazy.UTC_GSON.toJson(value);
    }

    private static SimpleDateFormat utcFormat() {
        // A new formatter on each call keeps threads from sharing a SimpleDateFormat, which holds
        // mutable state.
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Holds the shared Gson, built on first use; dates are written and read in UTC. */
    public static final class Lazy {
        public static final Gson UTC_GSON = new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                        new JsonPrimitive(utcFormat().format(date)))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                    try {
                        // Text that does not match the pattern is rethrown as JsonParseException,
                        // Gson's unchecked error type.
                        return utcFormat().parse(json.getAsString());
                    } catch (ParseException e) {
                        throw new JsonParseException(e);
                    }
                })
                .create();

        private Lazy() {
        }
    }
}
