/*
 * Declares the contract for a player wrapper that manages a playlist of videos with a current
 * index, the open video and source, live and DVR state, analytics, source selection and the
 * playback notification. Its one default method, replace, is built from remove followed by add.
 */
package com.brightcove.player.playback;

import android.content.Intent;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface MediaPlayback<Player> {

    Player getPlayer();

    Video getCurrentVideo();

    Source getCurrentSource();

    void setVideoSource(Video video, Source source);

    boolean isPlayingAudioOnly();

    Analytics getAnalytics();

    DefaultSourceSelectionController getSourceController();

    void onTaskRemoved(Intent rootIntent);

    PlaybackNotification getNotification();

    void openVideo(Video video, Source source);

    void destroyPlayer();

    List<Video> getPlaylist();

    boolean isPlaying();

    void add(Video video);

    void add(int location, Video video);

    void addAll(Collection<Video> videos);

    void addAll(int location, Collection<Video> videos);

    /**
     * Removes before inserting so the new video ends at the same index. For example, with [A, B,
     * C], replace(1, X) gives [A, C] and then [A, X, C], assuming index semantics like List.
     * Reversing the order would shift B to index 2 and then remove X instead.
     */
    default void replace(int location, Video video) {
        remove(location);
        add(location, video);
    }

    Video setVideoPath(String path);

    Video setVideoPath(String path, Map<String, String> languageCodeCaptionsMap);

    Video getVideoAt(int position);

    int getCurrentIndex();

    void setCurrentIndex(int index);

    void remove(int index);

    void clear();

    int getBufferPercentage();

    /**
     * Return the playback volume.
     *
     * @return Current volume level.
     */
    float getVolume();

    boolean isSourceSet();

    boolean hasDvr();

    boolean isLive();

    long getLiveEdge();

    boolean isInLiveEdge();

    long getCurrentPosition();

    void setProgressInterval(int interval);

    void openCurrentVideoSource();

    void emitErrorEvent(String message);

    void emitErrorEvent(String message, Exception exception);

    boolean isCurrentVideo360Mode();

}
