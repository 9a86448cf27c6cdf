package com.brightcove.player.edge;

/**
 * A callback that is told of errors; subclasses override what they need.
 */
public abstract class ErrorListener {

    /**
     * This is empty by default, so an error reaching a listener that does not override it is
     * dropped.
     */
    public void onError(String error) {
    }
}
