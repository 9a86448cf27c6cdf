package com.brightcove.player.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the library's error messages by key, from BrightcovePlayerMessages.properties.
 */
public final class ErrorUtil {

    /**
     * A missing bundle makes getBundle throw while the class initialises, so the first use of
     * ErrorUtil fails.
     */
    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("com.brightcove.player.util.BrightcovePlayerMessages");

    private ErrorUtil() {
    }

    /** The message for the key; the key itself when there is none. */
    public static String getMessage(String key) {
        try {
            return MESSAGES.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            // A null key gets here through the NullPointerException and is returned as "null".
            return String.valueOf(key);
        }
    }
}
