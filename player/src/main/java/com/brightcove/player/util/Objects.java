package com.brightcove.player.util;

/**
 * Argument checks.
 */
public final class Objects {

    private Objects() {
    }

    /** Returns the object, or throws a NullPointerException with the message when it is null. */
    public static Object requireNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
