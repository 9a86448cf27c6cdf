/*
 * Adapts Android's MediaPlayer to an event bus: listeners registered in the constructor react to
 * requests such as setSource, play, seekTo, pause and stop, and MediaPlayer callbacks are turned
 * back into events such as didSetSource, videoDurationChanged, didSeekTo, completed and
 * sourceNotPlayable. A playlist with a current index drives video changes through a
 * willChangeVideo handshake, while prebufferNextVideo and completed events queue and start the
 * following video. A shared single-thread scheduled executor samples the playhead every
 * progressInterval milliseconds to emit progress and the first didPlay. The volatile mediaPlayer
 * reference is shared with that sampling thread, and destroyPlayer resets the preparation, error
 * and state flags for the next player. Play, seek and pause only act once a player exists, is
 * prepared and a surface is present; otherwise the action is deferred through one-shot listeners
 * on readyToPlay, didSetSource or videoDurationChanged.
 */
package com.brightcove.player.playback;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.media3.common.C;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.Convert;
import com.brightcove.player.util.ErrorUtil;
import com.brightcove.player.util.EventUtil;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.util.VideoUtil;
import com.brightcove.player.view.RenderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Playback implementation backed by Android's built-in MediaPlayer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Emits(events = {"bufferedUpdate", "completed", "didSetSource", "didChangeList", "didPlay",
        "didInterruptContent", "didResumeContent", "didPause", "didStop", "didSeekTo",
        "didSelectSource", "error", "play", "prebufferNextVideo", "progress", "selectSource", "setSource",
        "setVideo", "sourceNotPlayable", "sourceNotPlayable", "videoSizeKnown",
        "videoDurationChanged", "willChangeVideo"})
@ListensFor(events = {"bufferedUpdate", "completed", "didPlay", "didSetSource", "on360FrameAvailable",
        "play", "pause", "prebufferNextVideo", "readyToPlay", "stop", "seekTo", "setSource", "setVolume",
        "videoDurationChanged", "willChangeVideo", "willInterruptContent",
        "willResumeContent"})
public class MediaPlayerPlayback extends AbstractComponent implements MediaPlayback<MediaPlayer> {

    private static final String TAG = MediaPlayerPlayback.class.getSimpleName();

    /**
     * The Executor used to schedule the Runnable that alerts listeners to the current playhead
     * position.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

    /**
     * The default interval of time at which scheduled playhead progress checks occur.
     */
    private static final int DEFAULT_PROGRESS_INTERVAL = 500;

    // Key put into a source's properties map when didSetSource was already emitted for it by
    // OnSetSourceListener, so onPrepared skips a second emit; destroyPlayer removes it again once
    // a player existed.
    private static final String EMITTED_DID_SET_SOURCE = "emittedDidSetSource";

    // In milliseconds: play() seeks only when the requested position differs from the last sampled
    // playhead by more than this. With playheadPosition 10000, a position of 10800 (difference
    // 800) starts without seeking, while 11500 (difference 1500) seeks first.
    private static final int ON_PLAY_SEEK_THRESHOLD = 1000;

    // Player lifecycle: IDLE after destroyPlayer, CREATED once createPlayer has issued
    // prepareAsync, PREPARED in onPrepared. Only the IDLE value is tested, by
    // OnFrameAvailableListener, to decide whether a player still has to be created.
    private static final int PLAYER_STATE_IDLE = 1;

    private static final int PLAYER_STATE_CREATED = 2;

    private static final int PLAYER_STATE_PREPARED = 3;

    /**
     * Position reported when the current position is not known.
     */
    private static final long UNKNOWN_TIME = C.TIME_UNSET;

    /**
     * The interval of time at which scheduled playhead progress checks occur.
     */
    protected int progressInterval = DEFAULT_PROGRESS_INTERVAL;

    // Supplies the surface or holder the player draws to; hasSurface() treats a null getSurface()
    // as no surface.
    private final RenderView renderView;

    // Holds the application context, used for setDataSource and for the audio service in
    // getVolume.
    private final Context context;

    private final DefaultSourceSelectionController sourceController;

    // Stays null when the render view is in edit mode, so getAnalytics can return null.
    private Analytics analytics;

    // Written by createPlayer and destroyPlayer and read by the sampling task on the executor
    // thread; volatile so that thread sees the latest reference.
    private volatile MediaPlayer mediaPlayer;

    // The registering wrapper built in the constructor; every on, once, request and emit in this
    // class goes through it.
    private EventEmitter eventEmitter;

    /**
     * The task that can be cancelled when we release the MediaPlayer.
     */
    protected ScheduledFuture<?> updater;

    /**
     * Indicates whether the MediaPlayer has called onPrepared yet or not.
     */
    private boolean hasPrepared;

    /**
     * Indicates that the playback had an error playing the content.
     */
    private boolean hasErrored;

    /**
     * Indicates whether playback has started or not.
     */
    private boolean hasPlaybackStarted;

    /**
     * The currently playing video.
     */
    @Nullable
    private Video currentVideo;

    /**
     * The currently playing source.
     */
    @Nullable
    private Source currentSource;

    /**
     * Upcoming video that will be played
     */
    protected Video nextVideo;

    /**
     * Upcoming source that will be played
     */
    protected Source nextSource;

    // Set by on360FrameAvailable and cleared by destroyPlayer; for 360 videos openVideo creates a
    // player only when this is true.
    private boolean isFrameAvailable;

    private int playerState = PLAYER_STATE_IDLE;

    // -1 means no user seek is pending. OnSeekListener stores the playhead here, play() then skips
    // its own seek, and onSeekComplete emits didSeekTo and resets it.
    private long fromSeekPosition = -1L;

    // Last known playhead in milliseconds, written by the sampler and zeroed by createPlayer,
    // willChangeVideo and resetMetaData; OnPlayListener falls back to it when a play event carries
    // no position.
    private long playheadPosition;

    // Target of the last seek issued by play() or OnSeekListener, compared by onSeekComplete to
    // detect a seek that stopped short.
    private long seekPosition;

    // Limits the corrective seek in onSeekComplete to one per seek; cleared when didSeekTo is
    // emitted.
    private boolean reseeking;

    private final List<Video> playlist = new ArrayList<>();

    private final Map<Video, Source> videoToSourceMap = new HashMap<>();

    // Index into playlist of the selected video, or -1 when none is selected.
    private int currentIndex = -1;

    // True after a didSetSource is seen, false as soon as setCurrentIndexPrivate starts a video
    // change.
    private boolean hasSetSource;

    // Last percentComplete from a bufferedUpdate event, returned by getBufferPercentage.
    private int bufferedPercent;

    // When true, isPlaying() reports true whatever the player state.
    @VisibleForTesting
    public boolean isPlayingForTesting;

    public MediaPlayerPlayback(RenderView renderView, Context context, EventEmitter eventEmitter) {
        super(eventEmitter, MediaPlayerPlayback.class);

        // Only a View can be in edit mode; in that case no Analytics is created.
        boolean isInEditMode = false;
        if (renderView instanceof View) {
            isInEditMode = ((View) renderView).isInEditMode();
        }

        if (!isInEditMode) {
            analytics = new Analytics(eventEmitter, renderView.getContext());
            analytics.setMediaType(Analytics.MediaType.VIDEO);
            analytics.setDeliveryType(Analytics.DeliveryType.ON_DEMAND);
        }

        // Every listener below is registered on this wrapper, while the source controller is built
        // from the emitter passed in.
        this.eventEmitter = RegisteringEventEmitter.build(super.getEventEmitter(), this.getClass());

        sourceController = new DefaultSourceSelectionController(eventEmitter);

        this.renderView = renderView;
        this.context = context.getApplicationContext();

        // Runs last, after every field the listeners read has been assigned.
        initializeListeners();
    }

    private void initializeListeners() {
        eventEmitter.on("setSource", new OnSetSourceListener());

        eventEmitter.on("play", new OnPlayListener());
        eventEmitter.on("seekTo", new OnSeekListener());
        eventEmitter.on("pause", new OnPauseListener());
        eventEmitter.on("stop", new OnStopListener());
        eventEmitter.on("prebufferNextVideo", new OnPrebufferNextVideoListener());
        eventEmitter.on("completed", new OnCompletedListener());
        eventEmitter.on("willInterruptContent", new OnWillInterruptContentListener());
        eventEmitter.on("willResumeContent", new OnWillResumeContentListener());
        eventEmitter.on("setVolume", new OnSetVolumeListener());
        eventEmitter.on("willChangeVideo", new OnWillChangeVideoListener());
        eventEmitter.on("on360FrameAvailable", new OnFrameAvailableListener());

        // Prebuffering of the next playlist entry starts once playback has actually begun, which
        // the sampler signals with didPlay.
        eventEmitter.on("didPlay", event ->
            prebufferNextVideo()
        );

        // Caches the value this class itself emits from onBufferingUpdateListener.
        eventEmitter.on("bufferedUpdate", event ->
                bufferedPercent = event.getIntegerProperty("percentComplete"));

        // Moves the index forward by one when a video other than the current playlist entry, but
        // still in the playlist, gets its source set. Example: index 0 plays A, completion opens
        // B; onPrepared emits didSetSource with B, B differs from A and is in the list, so
        // currentIndex becomes 1.
        addListener("didSetSource", event -> {
            Video video = (Video) event.properties.get("video");
            if (video != null && !video.equals(getCurrentVideo()) && playlist.indexOf(video) >= 0) {
                currentIndex++;
            }
            hasSetSource = true;
        });
    }

    /**
     * {@inheritDoc}
     *
     * @param video The video being set.
     * @param source The source in the video being set.
     */
    @Override
    public void openVideo(@NonNull Video video, @Nullable Source source) {
        // A blank or whitespace-only URL throws before anything is torn down, so an existing
        // player keeps running.
        String url = Convert.toString(Source.getSourceUrl(source)).trim();
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(ErrorUtil.getMessage("invalidURL"));
        }

        // The projection format is applied before the player exists so the render view is set up
        // for it.
        renderView.setProjectionFormat(video.getProjectionFormat());

        // Tearing down first resets playerState to IDLE and isFrameAvailable to false, which the
        // 360 check below relies on.
        destroyPlayer();
        hasPlaybackStarted = false;

        Log.v(TAG, "openVideo: hasSurface = " + hasSurface());
        // Three outcomes: with a surface and a normal video the player is created now; a 360 video
        // without a frame waits for on360FrameAvailable, whose listener creates the player from
        // currentVideo and currentSource; without a surface creation waits for the next
        // readyToPlay.
        if (hasSurface()) {
            boolean isVideo360 = isCurrentVideo360Mode();
            if (!isVideo360 || isFrameAvailable) {
                // The surface is read again here, and a null one only logs an error without
                // creating a player.
                Surface surface = renderView.getSurface();
                if (surface != null) {
                    createPlayer(video, source);
                } else {
                    Log.e(TAG, "openVideo: null surface");
                }
            }
        } else {
            eventEmitter.once("readyToPlay", readyToPlayEvent -> createPlayer(video, source));
        }
    }

    @Override
    public void openCurrentVideoSource() {
        // Reports a missing video as an error event instead of throwing; currentSource is passed
        // as is, so openVideo's URL check applies to it.
        if (currentVideo == null) {
            emitErrorEvent("Current video is null");
        } else {
            openVideo(currentVideo, currentSource);
        }
    }

    @Override
    public DefaultSourceSelectionController getSourceController() {
        return sourceController;
    }

    /**
     * Starts playback at the given position, waiting for the surface if it is not available yet.
     */
    private void play(final long position) {
        Log.v(TAG, "play: position = " + position + ", playheadPosition = " + playheadPosition);
        // The current holder or surface is attached again before starting, so a surface that
        // appeared after createPlayer is the one drawn to.
        if (hasSurface()) {
            SurfaceHolder surfaceHolder = renderView.getHolder();
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else {
                setSurface(renderView.getSurface());
            }

            // A pending user seek wins: its target is already in flight, so play() issues no seek
            // of its own. A negative position never seeks.
            if (fromSeekPosition == -1) {
                if (position >= 0 && Math.abs(position - playheadPosition) > ON_PLAY_SEEK_THRESHOLD) {
                    seekPosition = position;
                    mediaPlayer.seekTo(NumberUtil.safeLongToInt(position));
                }
            } else {
                Log.v(TAG, "play: fromSeekPosition = " + fromSeekPosition);
            }

            // startUpdater also guards against a second task; this check just avoids the call when
            // one is running.
            if (updater == null) {
                startUpdater();
            }

            mediaPlayer.start();
        } else {
            Log.v(TAG, "play: Surface is not available yet.");
            // A one-shot listener: only the next readyToPlay retries play with the same position.
            eventEmitter.once("readyToPlay", new EventListener() {
                @Override
                @Default
                public void processEvent(Event readyToPlayEvent) {
                    play(position);
                }
            });
        }
    }

    /**
     * Starts updating the playhead progress position.
     */
    protected void startUpdater() {
        // Makes the call idempotent, so at most one sampling task per instance is scheduled.
        if (updater != null) {
            return;
        }

        Log.v(TAG, "startUpdater");

        // Starts immediately and repeats every progressInterval milliseconds, read now, so a later
        // setProgressInterval only takes effect after stopUpdater and a new startUpdater.
        updater = EXECUTOR.scheduleAtFixedRate(() -> {
            // The main thread may release or replace the player while this sample runs, so the
            // sample keeps to the player it read.
            MediaPlayer player = mediaPlayer;
            try {
                // A sample is skipped, not failed, while the player is missing, unprepared,
                // without a surface, not playing or reporting a negative position.
                if (player == null || !hasPrepared || !hasSurface() ||
                        !player.isPlaying() ||
                        player.getCurrentPosition() < 0) {
                    return;
                }

                Map<String, Object> properties = new HashMap<>(4);
                properties.put("video", currentVideo);
                properties.put("source", currentSource);
                // Stored so play(), the content interruption path and OnPlayListener can use the
                // last known position.
                playheadPosition = player.getCurrentPosition();
                // Listeners get both an int copy, narrowed with NumberUtil.safeLongToInt, and the
                // long value under separate keys.
                properties.put("playheadPosition", NumberUtil.safeLongToInt(playheadPosition));
                properties.put("playheadPositionLong", playheadPosition);
                properties.put("duration", player.getDuration());
                properties.put("durationLong", player.getDuration());

                // The first progress update is a good indicator that we've started playing.
                if (playheadPosition > 0 && !hasPlaybackStarted) {
                    eventEmitter.emit("didPlay", properties);
                    // hasPlaybackStarted is cleared again by openVideo and OnPlayListener, so
                    // didPlay is emitted once per start, on the first sample past position 0.
                    hasPlaybackStarted = true;
                }

                eventEmitter.emit("progress", properties);
            } catch (IllegalStateException ise) {
                // A player released or replaced meanwhile is no failure. Any other failure while
                // sampling tears the player down and stops the updater. Without this, the
                // fixed-rate task would keep failing every interval.
                if (player != mediaPlayer) return;
                // destroyPlayer also cancels this task through stopUpdater, so the failing sample
                // is the last one.
                destroyPlayer();

                Log.e(TAG, "Media player position sampled when it was in an invalid state: "
                        + ise.getMessage(), ise);
                eventEmitter.emit("error", Collections.singletonMap("error", ise));
            } catch (Exception e) {
                if (player != mediaPlayer) return;
                destroyPlayer();

                Log.e(TAG, "Error monitoring playback progress" + e.getMessage(), e);
                eventEmitter.emit("error", Collections.singletonMap("error", e));
            }
        }, 0, progressInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the Runnable that publishes events about the playback progress.
     */
    protected void stopUpdater() {

        Log.v(TAG, "stopUpdater: " + updater);

        if (updater != null) {
            // cancel(false) lets a sample already running finish; that sample compares its player
            // with mediaPlayer before acting on a failure.
            updater.cancel(false);
            updater = null;
        }
    }

    private void createPlayer(Video video, Source source) {
        Log.v(TAG, "createPlayer");
        // The holder is read before the player exists so display setup below can choose between
        // holder and raw surface.
        SurfaceHolder surfaceHolder = renderView.getHolder();
        try {
            mediaPlayer = new MediaPlayer();

            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else {
                setSurface(renderView.getSurface());
            }

            // All callbacks are attached before prepareAsync so onPrepared and early errors reach
            // this class.
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mediaPlayer.setOnErrorListener(onErrorListener);
            mediaPlayer.setOnInfoListener(onInfoListener);
            mediaPlayer.setScreenOnWhilePlaying(true);

            // source must not be null here; headers from the video and source go with the request.
            setDataSource(Uri.parse(source.getUrl()), getHeaders(video, source));

            // Preparation is asynchronous; onPrepared later sets hasPrepared and emits
            // didSetSource and videoDurationChanged.
            mediaPlayer.prepareAsync();

            // Reached only when setDataSource succeeded, so playerState moves to CREATED only for
            // a player that is preparing.
            playheadPosition = 0;
            playerState = PLAYER_STATE_CREATED;
        } catch (IOException e) {
            // An IOException is reported as an error event and playerState stays IDLE.
            Log.e(TAG, "IOException trying to play video", e);
            eventEmitter.emit("error", Collections.singletonMap("error", e));
        }
    }

    @Override
    public void destroyPlayer() {
        // The sampler is stopped before the player is released; a sample still running checks the
        // reference itself.
        stopUpdater();

        if (currentSource != null && mediaPlayer != null) {
            // Once a player was made, the marker is removed so that a later openVideo of the same
            // source emits didSetSource again from onPrepared.
            currentSource.getProperties().remove(EMITTED_DID_SET_SOURCE);
        }

        // The flags are reset only when a player existed, but playerState and isFrameAvailable
        // below are reset on every call. This also runs on the executor thread when a sample
        // fails.
        if (mediaPlayer != null) {
            Log.i(TAG, "Shutting down current MediaPlayer");
            // The render view is released before the player that draws to it.
            renderView.release();
            mediaPlayer.release();
            mediaPlayer = null;
            hasPrepared = false;
            hasErrored = false;
        }

        playerState = PLAYER_STATE_IDLE;
        isFrameAvailable = false;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setDataSource(Uri uri, Map<String, String> headers) throws IOException {
        // Uses the stored application context together with the parsed URI and the merged headers.
        mediaPlayer.setDataSource(this.context, uri, headers);
    }

    // Merges the "headers" maps of the video and the source, with source entries winning on equal
    // keys. Video {A:1} and source {A:2, B:3} give {A:2, B:3}; null is returned when neither has
    // headers. A value that is not a Map fails the cast, is logged and skipped.
    private Map<String, String> getHeaders(Video video, Source source) {
        Map<String, String> result = null;
        try {
            //noinspection unchecked
            result = (Map<String, String>) video.getProperties().get("headers");
        } catch (Exception e) {
            Log.e(TAG, "Failed to use Video headers.", e);
        }

        try {
            //noinspection unchecked
            Map<String, String> sourceHeaders = (Map<String, String>) source.getProperties().get("headers");
            if (sourceHeaders != null) {
                if (result != null) {
                    result.putAll(sourceHeaders);
                } else {
                    result = sourceHeaders;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to use Source headers.", e);
        }

        Log.v(TAG, "headers = " + result);
        return result;
    }

    @Override
    public void setVideoSource(@Nullable Video video, @Nullable Source source) {
        // Only records the pair; OnCompletedListener follows it with openCurrentVideoSource to
        // build a player.
        currentVideo = video;
        currentSource = source;
    }

    @Override
    public MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    @Override
    public Video getCurrentVideo() {
        // Answers from the playlist index, not from the currentVideo field, and gives null when no
        // valid index is selected.
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    @Override
    public Source getCurrentSource() {
        return currentSource;
    }

    @Override
    public boolean isPlayingAudioOnly() {
        // not currently supported
        Log.w(TAG, "Op not supported");
        // Audio-only playback is reported as off for every call.
        return false;
    }

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Removing the task releases the player and stops progress sampling.
        destroyPlayer();
    }

    @Override
    @Nullable
    public PlaybackNotification getNotification() {
        Log.w(TAG, "The MediaPlayer does not support on-going notifications");
        return null;
    }

    @Override
    public List<Video> getPlaylist() {
        // A read-only view, so it reflects later playlist changes but cannot change them.
        return Collections.unmodifiableList(playlist);
    }

    @Override
    public boolean isPlaying() {
        // The test flag overrides the real player state.
        return isPlayingForTesting || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public boolean hasDvr() {
        // Only on-demand playback is handled, so the DVR and live queries below return fixed
        // values.
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public long getLiveEdge() {
        return 0;
    }

    @Override
    public boolean isInLiveEdge() {
        return false;
    }

    @Override
    public long getCurrentPosition() {
        // Both a missing player and a negative reported position map to UNKNOWN_TIME.
        long currentPosition = mediaPlayer == null ? UNKNOWN_TIME : mediaPlayer.getCurrentPosition();
        return currentPosition < 0 ? UNKNOWN_TIME : currentPosition;
    }

    @Override
    public void setProgressInterval(int progressInterval) {
        // Valid values run from 50 to 500 inclusive; anything outside throws and leaves the
        // interval unchanged.
        if (progressInterval > DEFAULT_PROGRESS_INTERVAL) {
            throw new IllegalArgumentException("The PROGRESS event needs to be emitted at least " +
                    "every " + DEFAULT_PROGRESS_INTERVAL + " milliseconds. Please call " +
                    "setProgressInterval with a number less than or equal to " +
                    DEFAULT_PROGRESS_INTERVAL + ".");
        }

        if (progressInterval < 50) {
            throw new IllegalArgumentException("Emitting the PROGRESS event more rapidly than " +
                    "every 50 milliseconds is detrimental to performance. Please call " +
                    "setProgressInterval with a number greater than 50.");
        }

        this.progressInterval = progressInterval;
    }

    @Override
    public void add(Video video) {
        add(playlist.size(), video);
    }

    @Override
    public void add(int index, Video video) {
        // List.add throws for an index outside 0..size before any event is emitted.
        playlist.add(index, video);
        emitDidChangeList();
        // The list event goes out before updateIndex possibly starts a video change.
        updateIndex(index, 1);
    }

    @Override
    public void addAll(Collection<Video> videos) {
        addAll(playlist.size(), videos);
    }

    @Override
    public void addAll(int index, Collection<Video> videos) {
        playlist.addAll(index, videos);
        emitDidChangeList();
        // The shift uses the count of inserted videos; an empty collection still emits
        // didChangeList.
        updateIndex(index, videos.size());
    }

    private void emitDidChangeList() {
        Map<String, Object> properties = new HashMap<String, Object>();
        // The live playlist is sent, not a copy.
        properties.put("list", playlist);
        eventEmitter.emit("didChangeList", properties);
    }

    private void updateIndex(int index, int size) {
        // With no selection, or an insert at the selected slot, the new video at index becomes
        // current. An insert before the selection shifts it: currentIndex 2 plus 3 videos at 0
        // gives 5. An insert right after the selection while playing prebuffers the new next
        // video.
        if ((currentIndex == -1) || (currentIndex == index)) {
            setCurrentIndexPrivate(index);
        } else if (index < currentIndex) {
            currentIndex += size;
        } else if ((currentIndex >= 0) && (currentIndex + 1 == index)) {
            if (isPlaying()) {
                prebufferNextVideo();
            }
        }
    }

    @Override
    public Video setVideoPath(String path) {
        // A bare prebufferNextVideo clears nextVideo and nextSource through
        // OnPrebufferNextVideoListener, so completion does not start the old queued video.
        if (hasNextVideo()) {
            eventEmitter.emit("prebufferNextVideo");
        }
        // currentIndex is not reset here, so the updateIndex branch taken by add depends on its
        // earlier value; from -1 or 0 the new video becomes current.
        playlist.clear();
        videoToSourceMap.clear();
        Video video = Video.createVideo(path);
        add(video);
        return video;
    }

    @Override
    public Video setVideoPath(String videoPath, Map<String, String> languageCodeCaptionsMap) {
        if (hasNextVideo()) {
            eventEmitter.emit("prebufferNextVideo");
        }
        playlist.clear();
        videoToSourceMap.clear();
        Video video = Video.createVideo(videoPath);
        VideoUtil.addCaptions(video, languageCodeCaptionsMap);
        add(video);
        return video;
    }

    private boolean hasNextVideo() {
        // True when a later entry exists; with currentIndex -1 and two videos, entry 0 counts as
        // next.
        return (playlist.size() > 1) && (currentIndex + 1 < playlist.size());
    }

    @Override
    public Video getVideoAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return playlist.get(index);
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void setCurrentIndex(final int index) {
        // Choosing the selected index again does nothing; -1 is rejected by the bounds check
        // below.
        if (index == currentIndex) {
            return;
        }

        int size = playlist.size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        } else {
            setCurrentIndexPrivate(index);
        }
    }

    private void setCurrentIndexPrivate(final int index) {
        // Deselecting when nothing is selected just clears hasSetSource and emits nothing.
        if (index == -1) {
            hasSetSource = false;
            if (currentIndex == -1) {
                return;
            }
        }
        hasSetSource = false;
        // A fresh id ties the one-shot listener below to the willChangeVideo this call emits under
        // the "id" property.
        final int eventId = Event.getNextId();
        eventEmitter.once("willChangeVideo", new EventListener() {
            @Override
            @Default
            public void processEvent(Event event) {
                // Only the matching event resets metadata, moves the index and starts the new
                // video; an older one re-registers the listener for the next event, and a newer
                // one drops it.
                if (event.getId() == eventId) {
                    resetMetaData();
                    MediaPlayerPlayback.this.currentIndex = index;
                    Video video = (Video) event.properties.get("nextVideo");
                    if (video != null) {
                        // A target video is pushed with setVideo; for index -1 there is none and a
                        // bare setSource is emitted.
                        EventUtil.emit(eventEmitter, "setVideo", video);
                    } else {
                        eventEmitter.emit("setSource");
                    }
                } else if (event.getId() < eventId) {
                    eventEmitter.once("willChangeVideo", this);
                }
            }
        });

        Map<String, Object> properties = new HashMap<String, Object>();
        // "index" and "currentVideo" describe the old selection, since currentIndex changes only
        // in the listener above.
        properties.put("index", currentIndex);
        properties.put("currentVideo", getCurrentVideo());
        int size = playlist.size();
        properties.put("nextVideo", (index >= 0 && index < size) ? playlist.get(index) : null);
        properties.put("id", eventId);
        eventEmitter.emit("willChangeVideo", properties);
    }

    @Override
    public void remove(int index) throws IndexOutOfBoundsException {
        // List.remove throws for a bad index before any state is touched.
        Video video = playlist.remove(index);
        videoToSourceMap.remove(video);
        // Removal before the selection shifts it down: current 3, remove 1, current 2. Removing
        // the last remaining video deselects.
        if (currentIndex > index) {
            currentIndex--;
        } else if (playlist.isEmpty()) {
            setCurrentIndexPrivate(-1);
        } else if (currentIndex == index) {
            // When the removed current video was the last entry, the previous one is chosen; with
            // three videos and current 2, removing 2 selects 1. Otherwise the video that moved
            // into the slot is selected, and setCurrentIndexPrivate emits the change even though
            // the index number stays the same.
            if (index == playlist.size()) {
                setCurrentIndex(index - 1);
            } else if (index < playlist.size()) {
                setCurrentIndexPrivate(index);
            }
        } else if (currentIndex + 1 == index) {
            if (isPlaying()) {
                prebufferNextVideo();
            }
        }
        // The list event follows the index handling.
        emitDidChangeList();
    }

    @Override
    public void clear() {
        // didChangeList is emitted only when something was removed, while the index reset below
        // runs on every call.
        boolean shouldEmit = playlist.size() > 0;
        playlist.clear();
        videoToSourceMap.clear();
        setCurrentIndexPrivate(-1);
        if (shouldEmit) {
            emitDidChangeList();
        }
    }

    private void prebufferNextVideo() {
        if (hasNextVideo()) {
            final Video video = playlist.get(currentIndex + 1);
            // A source chosen earlier for this video is reused; otherwise a selectSource request
            // picks one and caches it.
            Source source = videoToSourceMap.get(video);
            if (source != null) {
                EventUtil.emit(eventEmitter, "prebufferNextVideo", video, source);
            } else {
                Map<String, Object> selectSourceProps = new HashMap<>();
                selectSourceProps.put("video", video);
                eventEmitter.request("selectSource", selectSourceProps, event -> {
                    Source selectedSource = (Source) event.properties.get("source");
                    // The cache is filled before the events, so a later prebuffer of the same
                    // video skips the request.
                    videoToSourceMap.put(video, selectedSource);
                    EventUtil.emit(eventEmitter, "didSelectSource", video, selectedSource);
                    EventUtil.emit(eventEmitter, "prebufferNextVideo", video, selectedSource);
                });
            }
        } else {
            // Without a next video a bare event clears the queued next video and source in
            // OnPrebufferNextVideoListener.
            eventEmitter.emit("prebufferNextVideo");
        }
    }

    private void resetMetaData() {
        bufferedPercent = 0;
        playheadPosition = 0;
    }

    @Override
    public int getBufferPercentage() {
        return bufferedPercent;
    }

    @Override
    public float getVolume() {
         AudioManager audioManager = (AudioManager) context.getSystemService(
                 Context.AUDIO_SERVICE);

        int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Percentage of the music stream volume, not the level given to the player by setVolume: 7
        // of 15 gives about 46.67.
        return (float) volumeLevel / maxVolumeLevel * 100;
    }

    @Override
    public boolean isSourceSet() {
        return hasSetSource;
    }

    @Override
    public boolean isCurrentVideo360Mode() {
        boolean isVideo360 = false;
        // Any projection other than NORMAL counts as 360; a null current video counts as normal.
        if (currentVideo != null) {
            if (currentVideo.getProjectionFormat() != Video.ProjectionFormat.NORMAL) {
                isVideo360 = true;
            }
        }
        return isVideo360;
    }

    private class OnFrameAvailableListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            isFrameAvailable = true;
            // Only an IDLE state creates a player, so frames arriving after creation do nothing
            // more.
            if (playerState == PLAYER_STATE_IDLE) {
                createPlayer(currentVideo, currentSource);
            }
        }
    }

    private class OnPlayListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnPlayListener: mediaPlayer = " + mediaPlayer + ", hasPrepared = " + hasPrepared + ", hasSurface = " + hasSurface());
            // Clearing the flag lets the sampler emit didPlay again for this start.
            hasPlaybackStarted = false;
            if (currentSource != null) {
                final long position;
                // A long "playheadPositionLong" wins over the int "playheadPosition"; with
                // neither, the last sampled playhead is used.
                if (event.properties.containsKey("playheadPositionLong")
                        || event.properties.containsKey("playheadPosition")) {
                    position = event.properties.containsKey("playheadPositionLong") ?
                            event.getLongProperty("playheadPositionLong") :
                            event.getIntegerProperty("playheadPosition");
                } else {
                    position = playheadPosition;
                    Log.v(TAG, "OnPlayListener: playheadPosition = " + position);
                }

                if (mediaPlayer != null) {
                    if (hasPrepared) {
                        if (hasSurface()) {
                            // A play request while already playing only logs a warning.
                            if (!mediaPlayer.isPlaying()) {
                                play(position);
                            } else {
                                Log.w(TAG, "Already playing.");
                            }
                        } else {
                            Log.v(TAG, "OnPlayListener: Surface is not available yet.");
                            eventEmitter.once("readyToPlay", new EventListener() {
                                @Override
                                @Default
                                public void processEvent(Event readyToPlayEvent) {
                                    play(position);
                                }
                            });
                        }
                    } else {
                        Log.v(TAG, "OnPlayListener: MediaPlayer has not been prepared yet.");
                        // onPrepared sets hasPrepared before emitting didSetSource, so the
                        // deferred play finds the player ready.
                        eventEmitter.once("didSetSource", new EventListener() {
                            @Override
                            @Default
                            public void processEvent(Event didSetSourceEvent) {
                                play(position);
                            }
                        });
                    }
                } else {
                    // position was read above, before this reset, so a play after the content
                    // interruption tore down the player still resumes at the saved playhead.
                    playheadPosition = 0;

                    Log.v(TAG, "OnPlayListener: MediaPlayer was null - creating a new one.");
                    // Waits for videoDurationChanged rather than didSetSource because onPrepared
                    // always emits it, even when the marker suppresses didSetSource.
                    eventEmitter.once("videoDurationChanged", new EventListener() {
                        @Override
                        @Default
                        public void processEvent(Event videoDurationChangedEvent) {
                            play(position);
                        }
                    });
                    openCurrentVideoSource();
                }
            } else {
                // Without a source the request is dropped after logging.
                Log.e(TAG, "Source has not been set yet.");
            }
        }
    }

    /**
     * When a SET_SOURCE event is received a MediaPlayer is created
     * and the DID_SET_SOURCE event is dispatched to all listeners that this component is ready
     * to play or buffer video.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public class OnSetSourceListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetSourceListener");
            // The old player goes first, and the fields take the event's values even when they are
            // null.
            destroyPlayer();

            currentVideo = (Video) event.properties.get("video");
            currentSource = (Source) event.properties.get("source");
            if ((currentSource != null) && (currentSource.getUrl() != null)) {
                // Non-HLS, non-WVM sources open a player now and get didSetSource from onPrepared.
                // HLS and WVM sources are marked and announced at once without a player; the first
                // play then builds it through OnPlayListener's null-player path.
                if ((currentSource.getDeliveryType() != DeliveryType.HLS) && (currentSource.getDeliveryType() != DeliveryType.WVM)) {
                    openCurrentVideoSource();
                } else {
                    currentSource.getProperties().put(EMITTED_DID_SET_SOURCE, true);
                    EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
                }
            }
        }
    }

    private class OnSeekListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSeekListener: mediaPlayer = " + mediaPlayer);
            if (!event.properties.containsKey("seekPosition") && !event.properties.containsKey("seekPositionLong")) {
                Log.e(TAG, "Seek event must pass the seekPositionLong property.");
                return;
            }

            // A long "seekPositionLong" wins over the int "seekPosition".
            final long position = event.properties.containsKey("seekPositionLong") ?
                    event.getLongProperty("seekPositionLong") :
                    event.getIntegerProperty("seekPosition");

            Log.v(TAG, "OnSeekListener: position = " + position);

            // When not ready, the current source is reopened and the seek runs after
            // videoDurationChanged; this path leaves fromSeekPosition alone, so onSeekComplete
            // emits didSeekTo only if a seek was already pending.
            if (mediaPlayer == null || !hasPrepared || !hasSurface()) {
                eventEmitter.once("videoDurationChanged", new EventListener() {
                    @Override
                    @Default
                    public void processEvent(Event videoDurationChangedEvent) {
                        mediaPlayer.seekTo(NumberUtil.safeLongToInt(position));
                    }
                });
                openCurrentVideoSource();
                return;
            }

            // Recording the start and target lets onSeekComplete check for a short seek and report
            // both in didSeekTo.
            fromSeekPosition = playheadPosition;
            seekPosition = position;
            mediaPlayer.seekTo(NumberUtil.safeLongToInt(position));
        }
    }

    private class OnPauseListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnPauseListener");
            // A pause that arrives while the player is not ready or not playing is ignored without
            // an event.
            if (mediaPlayer != null && hasPrepared && hasSurface() && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                Map<String, Object> props = new HashMap<>();
                props.put("playheadPosition", mediaPlayer.getCurrentPosition());
                props.put("playheadPositionLong", mediaPlayer.getCurrentPosition());
                props.put("video", currentVideo);

                eventEmitter.emit("didPause", props);
            }
        }
    }

    private class OnStopListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnStopListener");
            // didStop is emitted only when a player exists, with its position read before the
            // teardown below, which runs in every case.
            if (mediaPlayer != null) {
                Map<String, Object> props = new HashMap<>();
                props.put("playheadPosition", mediaPlayer.getCurrentPosition());
                props.put("playheadPositionLong", mediaPlayer.getCurrentPosition());
                props.put("video", currentVideo);

                eventEmitter.emit("didStop", props);
            }

            destroyPlayer();
        }
    }

    private class OnPrebufferNextVideoListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // A bare prebufferNextVideo sets both fields to null, cancelling any queued video.
            nextVideo = (Video) event.properties.get("video");
            nextSource = (Source) event.properties.get("source");
        }
    }

    private class OnCompletedListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // Completion moves on only when a next source was queued by prebuffering.
            if (nextSource != null) {
                // The random key ties the one-shot listener to the willChangeVideo emitted below.
                final UUID uniqueKey = UUID.randomUUID();
                eventEmitter.once("willChangeVideo", new EventListener() {
                    @Override
                    @Default
                    public void processEvent(Event event) {
                        Log.v(TAG, "OnCompletedListener: WILL_CHANGE_VIDEO");
                        if (event.properties.get("uuid").equals(uniqueKey)) {
                            destroyPlayer();
                            Log.v(TAG, "OnCompletedListener: currentSource = " + currentSource + ", nextSource = " + nextSource);
                            setVideoSource(nextVideo, nextSource);
                            // Clearing the queue means the following completion advances only
                            // after another prebuffer, which didPlay triggers.
                            nextVideo = null;
                            nextSource = null;
                            // Registered before openCurrentVideoSource, so the didSetSource from
                            // the new player's onPrepared starts playback.
                            eventEmitter.once("didSetSource", new EventListener() {
                                @Override
                                @Default
                                public void processEvent(Event didSetSourceEvent) {
                                    Map<String, Object> props = new HashMap<>();
                                    props.put("video", currentVideo);
                                    eventEmitter.emit("play", props);
                                }
                            });
                            openCurrentVideoSource();
                        }
                    }
                });

                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("currentVideo", currentVideo);
                // nextVideo is read here, before the listener clears it.
                properties.put("nextVideo", nextVideo);
                properties.put("uuid", uniqueKey);

                eventEmitter.emit("willChangeVideo", properties);
            }
        }
    }

    /**
     * Suspends playback from this component when the content is about to be interrupted.
     */
    private class OnWillInterruptContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnWillInterruptContentListener: mediaPlayer = " + mediaPlayer + ", hasPrepared = " + hasPrepared + ", hasSurface = " + hasSurface() + ", currentSource = " + currentSource);
            if (mediaPlayer != null && hasPrepared && hasSurface() && mediaPlayer.isPlaying()) {
                Log.v(TAG, "OnWillInterruptContentListener: isPlaying");

                // A non-HLS source with a known delivery type is only paused and keeps its player;
                // an HLS source, or a null one, is torn down.
                if (currentSource != null && currentSource.getDeliveryType() != DeliveryType.HLS) {
                    mediaPlayer.pause();
                } else {
                    // Destroy the player but keep the playback position across the teardown.
                    long playheadPosition = MediaPlayerPlayback.this.playheadPosition;
                    destroyPlayer();
                    MediaPlayerPlayback.this.playheadPosition = playheadPosition;
                }
           }

            // The view is hidden and didInterruptContent emitted whether or not anything was
            // playing.
            renderView.setVisibility(View.INVISIBLE);
            eventEmitter.emit("didInterruptContent");
        }
    }

    private class OnWillResumeContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            renderView.setVisibility(View.VISIBLE);

            // An event carried under "original" is emitted again with its own type and properties
            // once the view is visible.
            Event originalEvent = (Event) event.properties.get("original");
            Log.v(TAG, "OnWillResumeContentListener: originalEvent = " + originalEvent);

            if (originalEvent != null) {
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }

            eventEmitter.emit("didResumeContent");
        }
    }

    private class OnSetVolumeListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetVolumeListener: mediaPlayer = " + mediaPlayer);
            if (event.properties.containsKey("leftVolume") && event.properties.containsKey("rightVolume")) {
                // Both values must be Float objects, since the cast from Object unboxes only a
                // Float.
                float leftVolume = (float) event.properties.get("leftVolume");
                float rightVolume = (float) event.properties.get("rightVolume");

                Log.v(TAG, "OnSetVolumeListener: leftVolume = " + leftVolume + " rightVolume = " + rightVolume);
                // Values from 0.0 to 1.0 inclusive are accepted; anything else is logged and
                // dropped.
                if (leftVolume < 0f || leftVolume > 1f || rightVolume < 0f || rightVolume > 1f) {
                    Log.e(TAG, "LEFT_VOLUME and RIGHT_VOLUME must be between 0.0f and 1.0f: " + leftVolume + ", " + rightVolume);
                    return;
                }

                // Without a player the volume is dropped, not stored for the next one.
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(leftVolume, rightVolume);
                }
            } else {
                Log.e(TAG, "SET_VOLUME requires LEFT_VOLUME and RIGHT_VOLUME properties.");
                return;
            }
        }
    }

    protected class OnWillChangeVideoListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // Zeroing on every willChangeVideo means a play without a position after a change
            // starts the new video at 0 instead of the old video's playhead.
            playheadPosition = 0;
        }
    }

    /**
     * Passes a newly known video size to the render view and emits VIDEO_SIZE_KNOWN when it changed.
     *
     * @param width the video width
     * @param height the video height
     */
    private void emitVideoSize(int width, int height) {
        Log.v(TAG, "emitVideoSize: " + width + ", " + height + ", " + renderView.getWidth() + ", " + renderView.getHeight());
        // Only positive sizes that differ from the render view's current ones are applied and
        // emitted: 1280x720 reported twice emits once.
        if (width > 0 && height > 0) {
            if (width != renderView.getVideoWidth() || height != renderView.getVideoHeight()) {
                renderView.setVideoSize(width, height);

                Map<String, Object> properties = new HashMap<>();
                properties.put("width", width);
                properties.put("height", height);
                eventEmitter.emit("videoSizeKnown", properties);
            }
        }
    }

    private boolean hasSurface() {
        // A surface counts as present only while the render view returns a non-null one.
        return renderView.getSurface() != null;
    }

    @Override
    public void emitErrorEvent(String message) {
        Log.e(TAG, message);
        Map<String, Object> properties = new HashMap<>();
        properties.put("errorMessage", message);
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        eventEmitter.emit("error", properties);
    }

    @Override
    public void emitErrorEvent(String message, Exception e) {
        Log.e(TAG, message, e);
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        // Message and exception are each optional and left out when null.
        if (message != null) {
            properties.put("errorMessage", message);
        }
        if (e != null) {
            properties.put("error", e);
        }
        eventEmitter.emit("error", properties);
    }

    private void error(int errorCode, int extra) {
        // The flag stops onPrepared and onCompletion from acting for this player until
        // destroyPlayer clears it.
        hasErrored = true;
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        properties.put("errorCode", errorCode);
        properties.put("errorExtra", extra);
        properties.put("errorMessage", "MediaPlayer " + ErrorUtil.getMessage("error"));
        // Playback failures go out as sourceNotPlayable, not as error, carrying both MediaPlayer
        // codes.
        eventEmitter.emit("sourceNotPlayable", properties);
    }

    @VisibleForTesting
    public final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
             // After an error the player is not marked prepared and no readiness events go out.
             if (!hasErrored) {
                // Set before any event, so deferred play listeners triggered below see a prepared
                // player.
                hasPrepared = true;

                assert currentSource != null;
                // Skipped when OnSetSourceListener already announced this source.
                if (currentSource.getProperties().get(EMITTED_DID_SET_SOURCE) == null) {
                    EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
                }

                emitVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

                Map<String, Object> properties = new HashMap<>();
                properties.put("video", currentVideo);
                properties.put("source", currentSource);
                properties.put("duration", mediaPlayer.getDuration());
                properties.put("durationLong", mediaPlayer.getDuration());
                // Fires even when didSetSource was skipped, which is why OnPlayListener and
                // OnSeekListener wait on it.
                eventEmitter.emit("videoDurationChanged", properties);

                playerState = PLAYER_STATE_PREPARED;
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // A zero width or height is ignored.
            if (width != 0 && height != 0) {
                emitVideoSize(width, height);
            }
        }
    };

    @VisibleForTesting
    public final MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int errorCode, int extra) {

            switch (errorCode) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    // For MEDIA_ERROR_UNKNOWN only the extras listed here are ignored; any other
                    // extra becomes sourceNotPlayable, as does every code other than
                    // MEDIA_ERROR_SERVER_DIED.
                    switch (extra) {
                        // these extra codes are not reported as errors
                        case -1014:
                        case -1013:
                        case -1012:
                            break;
                        default:
                            error(errorCode, extra);
                            break;
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    break;
                default:
                    error(errorCode, extra);
                    break;
            }

            // Returning false leaves the error unhandled, so MediaPlayer goes on to call
            // onCompletion; the hasErrored flag set by error() keeps that call from emitting
            // completed.
            return false;
        }
    };

    @VisibleForTesting
    public final MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("percentComplete", percent);
            // This class also listens for the event to keep bufferedPercent current.
            eventEmitter.emit("bufferedUpdate", properties);
        }
    };

    @VisibleForTesting
    public final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (!hasErrored) {
                Map<String, Object> properties = new HashMap<>();
                // Positions are added only for a prepared player with a surface, and then the
                // playhead is reported as the full duration.
                if (mediaPlayer != null && hasPrepared && hasSurface()) {
                    properties.put("playheadPosition", mediaPlayer.getDuration());
                    properties.put("playheadPositionLong", mediaPlayer.getDuration());
                    properties.put("duration", mediaPlayer.getDuration());
                    properties.put("durationLong", mediaPlayer.getDuration());
                }

                properties.put("video", currentVideo);
                eventEmitter.emit("completed", properties);
            }
            // HLS players are released after completion, errored or not, so the next play builds a
            // new one.
            if (currentSource != null && currentSource.getDeliveryType() == DeliveryType.HLS) {
                destroyPlayer();
            }
        }
    };

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public final MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            Log.v(TAG, "onSeekComplete: fromSeekPosition = " + fromSeekPosition + ", seekPosition = " + seekPosition);
            // One corrective seek when the player stops short: seeking to 30000 and landing at
            // 29500 seeks again and sets reseeking, and the next completion then reports
            // didSeekTo.
            if (hasSurface() && (mp.getCurrentPosition() < seekPosition) && !reseeking) {
                // seek once more if the player stopped short of the requested position
                mp.seekTo(NumberUtil.safeLongToInt(seekPosition));
                reseeking = true;
            } else if (fromSeekPosition != -1) {
                Map<String, Object> properties = new HashMap<>();
                // The current position is included only while a surface exists.
                if (hasSurface()) {
                    properties.put("playheadPosition", mp.getCurrentPosition());
                    properties.put("playheadPositionLong", mp.getCurrentPosition());
                }
                properties.put("seekPosition", seekPosition);
                properties.put("seekPositionLong", seekPosition);
                properties.put("fromSeekPosition", fromSeekPosition);
                properties.put("fromSeekPositionLong", fromSeekPosition);
                properties.put("video", currentVideo);
                eventEmitter.emit("didSeekTo", properties);
                fromSeekPosition = -1L;
                reseeking = false;
            }
        }
    };

    @VisibleForTesting
    public final MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Every info code is only logged; nothing changes state.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    Log.i(TAG, "MEDIA_INFO_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.i(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.i(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.i(TAG, "MEDIA_INFO_BUFFERING_START");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.i(TAG, "MEDIA_INFO_BUFFERING_END");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.i(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case 703:
                    Log.i(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.i(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.i(TAG, "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case 900:
                    Log.i(TAG, "MEDIA_INFO_TIMED_TEXT_ERROR");
                    break;
                default:
                    Log.i(TAG, "unknown MediaPlayer info: what = " + what);
                    break;
            }

            // Returning true marks the info as handled.
            return true;
        }
    };
}
