/*
 * Implements SourceSelector by trying delivery types in PREFERENCE order and returning the first
 * source that DefaultSourceSelectionController.findSource gives. A null video, or one with none of
 * the three types, ends in NoSourceFoundException and never in a null result.
 */
package com.brightcove.player.controller;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

/**
 * Picks a source the ExoPlayer playback can build: DASH first, then HLS, then MP4.
 */
public class ExoPlayerSourceSelector implements SourceSelector {

    /**
     * Array order is the priority: a video with both HLS and MP4 sources gets HLS.
     */
    private static final DeliveryType[] PREFERENCE = {DeliveryType.DASH, DeliveryType.HLS, DeliveryType.MP4};

    @Override
    public Source selectSource(Video video) throws NoSourceFoundException {
        if (video == null) {
            throw new NoSourceFoundException("The video is null");
        }
        for (DeliveryType deliveryType : PREFERENCE) {
            Source source = DefaultSourceSelectionController.findSource(video, deliveryType);
            if (source != null) {
                return source;
            }
        }
        throw new NoSourceFoundException("No DASH, HLS or MP4 source for video " + video.getId());
    }
}
