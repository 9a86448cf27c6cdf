package com.brightcove.player.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String value) {
        // A whitespace-only string counts as not empty.
        return value == null || value.isEmpty();
    }

    /** The values joined with the separator; "" for null. */
    public static String join(String[] values, String separator) {
        // Null elements come out as "null" and an empty array gives "". A null separator throws.
        return values == null ? "" : String.join(separator, values);
    }
}
