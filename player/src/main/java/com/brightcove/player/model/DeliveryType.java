package com.brightcove.player.model;

/**
 * How a source is delivered.
 */
public enum DeliveryType {
    /**
     * UNKNOWN is the fallback for a null type in Source and for an unrecognised extension in
     * Video.createVideo.
     */
    HLS, WVM, MP4, DASH, UNKNOWN
}
