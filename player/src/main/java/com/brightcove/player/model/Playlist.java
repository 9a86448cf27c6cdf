/*
 * Holds a playlist's videos; a null list becomes an empty one, and a given list is stored as
 * passed.
 */
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of videos.
 */
public class Playlist {

    private final List<Video> videos;

    public Playlist(List<Video> videos) {
        this.videos = videos == null ? new ArrayList<>() : videos;
    }

    public List<Video> getVideos() {
        return videos;
    }
}
