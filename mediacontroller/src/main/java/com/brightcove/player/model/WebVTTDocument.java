package com.brightcove.player.model;

import com.brightcove.player.captioning.BrightcoveClosedCaption;

import java.util.List;

/**
 * The cues of a WebVTT file, in file order.
 */
public class WebVTTDocument {

    private final List<BrightcoveClosedCaption> captions;

    public WebVTTDocument(List<BrightcoveClosedCaption> captions) {
        // The list is stored as given, so later changes to the caller's list show through
        // getCaptions.
        this.captions = captions;
    }

    public List<BrightcoveClosedCaption> getCaptions() {
        return captions;
    }
}
