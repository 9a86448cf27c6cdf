package com.brightcove.player.model;

/**
 * Caption MIME types the player tells apart.
 */
public enum CaptionType {
    /**
     * Cues already parsed by media3 (how it hands over WebVTT and TTML tracks).
     */
    X_MEDIA3_CUES("application/x-media3-cues");

    private final String mimeType;

    CaptionType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        // Returns the raw MIME type, which caption selection compares against a caption format's
        // type.
        return mimeType;
    }
}
