package com.brightcove.player.edge;

import com.brightcove.player.model.Playlist;

/**
 * An implementation of PlaylistListener should override the methods
 * to handle events.
 */
public abstract class PlaylistListener extends ErrorListener {

    /**
     * Called with the result of a playlist request.
     * Implementations should inspect the playlist for the results.
     *
     * @param playlist the requested playlist
     */
    public abstract void onPlaylist(Playlist playlist);
}
