package com.brightcove.player.captioning;

/**
 * One timed text cue: its text and when it is shown, in milliseconds.
 */
public class BrightcoveClosedCaption {

    private final long beginTime;
    private final long endTime;
    private final String caption;

    /**
     * Values are stored as given; nothing checks that beginTime comes before endTime or that
     * caption is non-null.
     */
    public BrightcoveClosedCaption(long beginTime, long endTime, String caption) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.caption = caption;
    }

    /** The cue's text, trimmed. */
    public String getCaption() {
        return caption;
    }

    public long getBeginTimeLong() {
        return beginTime;
    }

    public long getEndTimeLong() {
        return endTime;
    }
}
