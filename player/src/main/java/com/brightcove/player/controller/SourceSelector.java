package com.brightcove.player.controller;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

/**
 * Chooses the source of a video to play.
 */
public interface SourceSelector {

    /**
     * Return a source or throw. The default order is skipped entirely.
     */
    Source selectSource(Video video) throws NoSourceFoundException;
}
