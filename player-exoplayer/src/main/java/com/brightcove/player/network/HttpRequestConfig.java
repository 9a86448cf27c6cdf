package com.brightcove.player.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra HTTP request headers for the requests the player makes on its own (catalog look-ups).
 * Two configs are equal when their headers are.
 */
public final class HttpRequestConfig {

    private static final HttpRequestConfig EMPTY = new HttpRequestConfig(Collections.emptyMap());

    private final Map<String, String> requestHeaders;

    private HttpRequestConfig(Map<String, String> requestHeaders) {
        // The headers are copied and then wrapped, so later changes to the caller's map never
        // reach this config.
        this.requestHeaders = Collections.unmodifiableMap(new HashMap<>(requestHeaders));
    }

    /**
     * The config the player uses for its catalog look-ups (no extra headers).
     */
    public static HttpRequestConfig getInstance() {
        return EMPTY;
    }

    /**
     * A config without headers.
     */
    public static HttpRequestConfig empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the header maps. Both factory methods return the same object, so
        // their results are always equal.
        return o instanceof HttpRequestConfig && requestHeaders.equals(((HttpRequestConfig) o).requestHeaders);
    }

    @Override
    public int hashCode() {
        return requestHeaders.hashCode();
    }
}
