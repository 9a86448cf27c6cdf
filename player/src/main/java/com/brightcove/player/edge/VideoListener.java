package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

/**
 * An implementation of VideoListener should override the methods
 * to handle events.
 */
public abstract class VideoListener extends ErrorListener {

    /**
     * Called with the result of a video request.
     * Implementations should inspect the video for the results.
     *
     * @param video the requested video
     */
    public abstract void onVideo(Video video);
}
