package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

/**
 * Adds an authorization token to a video and finds it again.
 */
public interface Authorizer {

    /**
     * Callers should use the returned Video. Whether the argument itself changes is up to the
     * implementation.
     */
    Video configure(Video video, String authorizationToken);

    String findAuthorizationToken(Video video);
}
