package com.brightcove.player.controller;

/**
 * Thrown when a video has no source that can be played.
 */
public class NoSourceFoundException extends Exception {

    /**
     * A fixed serial version, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public NoSourceFoundException() {
        super();
    }

    public NoSourceFoundException(String message) {
        super(message);
    }
}
