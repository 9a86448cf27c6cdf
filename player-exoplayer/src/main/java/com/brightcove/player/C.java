package com.brightcove.player;

/**
 * Constants of the player library.
 */
public final class C {

    /**
     * The User-Agent the player sends with its media requests.
     */
    public static final String HTTP_USER_AGENT = "BrightcovePlayer/Android (media3 1.8.0)";

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private C() {
    }
}
