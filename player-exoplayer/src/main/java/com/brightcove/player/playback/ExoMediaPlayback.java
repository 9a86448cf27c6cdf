/*
 * Wraps a media3 ExoPlayer behind an event bus. It listens for play, pause, seek, stop, volume,
 * track-selection and content-interruption events, drives the player from them, and emits
 * progress, seek, buffering, caption, audio-track, duration, analytics and error events back. A
 * playlist of Video objects is kept index for index in step with a list of PlaybackMediaItem
 * objects and with the player's own media items, and the player is touched on the main thread
 * through awaitOnUi. While playing, a main-looper poller turns the player position into a didPlay
 * event and then progress events, and live positions are reported relative to the start of the
 * stream rather than to the player's window. Expired or forbidden manifests are refreshed through
 * the Catalog, which blocks for up to ten seconds, and the affected item is rebuilt when needed.
 */
package com.brightcove.player.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.IllegalSeekPositionException;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.session.MediaSession;

import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.config.AllocatorConfig;
import com.brightcove.player.config.LoadControlConfig;
import com.brightcove.player.controller.DefaultSourceSelectionController;
import com.brightcove.player.controller.ExoPlayerSourceSelector;
import com.brightcove.player.controller.NoSourceFoundException;
import com.brightcove.player.dash.DashUtil;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.drm.WidevineMediaDrmCallback;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.hls.HlsUtil;
import com.brightcove.player.model.CaptionType;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.PlayerBandwidthMeter;
import com.brightcove.player.offline.MultiDataSource;
import com.brightcove.player.render.InclusiveHEVCVideoTrackSelectionOverride;
import com.brightcove.player.render.SelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectorHelper;
import com.brightcove.player.store.MediaStore;
import com.brightcove.player.util.Convert;
import com.brightcove.player.util.EventUtil;
import com.brightcove.player.util.MediaSourceUtil;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.util.Objects;
import com.brightcove.player.util.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class controls the playback of an already prepared video, including the ExoPlayer.
 * It encapsulates the ExoPlayer instance and some internal state,
 * such as peak bitrate, playback progress, and preparation state.
 * Creates {@link Analytics} and {@link DefaultSourceSelectionController}.
 *
 * @see ExoPlayerVideoDisplayComponent
 */
@OptIn(markerClass = UnstableApi.class)
@Emits(events = {"bufferedUpdate", "completed", "didInterruptContent",
        "didPause", "didPlay", "didResumeContent", "didSeekTo",
        "didSetSource", "didStop", "error", "pause", "play",
        "seekTo", "progress", "sourceNotPlayable", "stop",
        "videoDurationChanged", "willChangeVideo", "addAnalyticsBaseParams",
        "analyticsVideoEngagement", "audioTracks", "bufferingCompleted",
        "bufferingStarted", "caption", "captionsLanguages",
        "toggleClosedCaptions", "seekToIncorrectTargetValue",
        "didChangeList", "setVideo", "setSource", "selectSource",
        "didSelectSource", "didSetVideo", "sourceNotFound",
        "setVideoStill", "volumeChange", "renditionChanged",
        "willInterruptContent"})
@ListensFor(events = {"pause", "play", "seekTo", "setSource",
        "stop", "willInterruptContent", "willResumeContent",
        "didSetAnalyticsBaseParams", "setVolume", "didSetVideo",
        "didPlay", "didSeekTo", "resumeFromCastSession",
        "selectAudioTrack", "selectClosedCaptionTrack", "on360FrameAvailable"})
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ExoMediaPlayback extends AbstractComponent implements MediaPlayback<ExoPlayer> {

    private static final String TAG = ExoMediaPlayback.class.getSimpleName();
    // Key and value of the analytics base parameter that marks this playback. The
    // didSetAnalyticsBaseParams handler emits the pair again whenever the received base params
    // lack it or carry another value.
    private static final String FEATURE = "feature";
    private static final String EXOPLAYER_ON = "exoplayer";
    // Prefix of the media session id. createExoPlayer appends the current time in milliseconds, so
    // sessions built at different moments get different ids.
    private static final String MEDIA_SESSION_TAG = "Brightcove";

    // Live windows whose default position exceeds this value are treated as seekable (DVR).
    private static final long MINIMUM_DVR_WINDOW_POSITION = TimeUnit.MILLISECONDS.convert(36, TimeUnit.SECONDS);
    // Delay in ms before the poller runs again when it reported nothing, because the player was
    // not playing, not ready, or gave a negative position. After a report it waits
    // progressInterval instead.
    private static final long PLAY_EVENT_POLL_INTERVAL = 50;
    // Starting value of progressInterval. It is also the largest value setProgressInterval
    // accepts.
    private static final int DEFAULT_PROGRESS_INTERVAL = 500;
    // play(position) seeks only when the requested position is more than this many ms from the
    // last known playhead. With the playhead at 10 000, a play at 10 800 does not seek and a play
    // at 11 200 does.
    private static final int ON_PLAY_SEEK_THRESHOLD = 1000;
    // onCues treats this value as meaning that no text renderer index was found.
    private static final int INTEGER_UNSET_VALUE = -1;

    // Optional store. When it is set, the track selector helper and the data source factory are
    // built with it; otherwise their variants without it are used.
    private MediaStore mediaStore;

    // Codes accepted by onHandlePlayPauseAction. Any other value falls into the default branch and
    // does nothing.
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int ACTION_PLAY = 0;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int ACTION_PAUSE = 1;
    // Message bundle loaded once by the static initializer. It stays null if loading fails, and
    // getAnalogCaptions reads its unknownCC string.
    public static ResourceBundle resourceBundle;
    // The application context of the context passed to the constructor.
    protected final Context context;

    // Delay in ms between progress events. setProgressInterval keeps it within 50..500.
    protected int progressInterval = DEFAULT_PROGRESS_INTERVAL;
    // Flags set from outside. onPlaybackComplete clears bumperPlayed when the content ends.
    private boolean useBumper = false;
    private boolean bumperPlayed = false;

    // Meter shared by three users: the ExoPlayer uses it as its bandwidth meter, the HTTP data
    // source factory reports transfers to it, and the engagement events read its byte total.
    protected final PlayerBandwidthMeter playerBandwidthMeter;

    // False until the poller's first report after a play; that report goes out as didPlay and
    // later ones as progress. Pausing and resetInternalState set it back to false.
    private boolean hasPlaybackStarted;
    // Set when a seekTo event carries a Video, and cleared by didSeekTo and didSetVideo. While it
    // is set, a seek to the current playhead emits didSeekTo without moving the player.
    private boolean isSeekInProgress;
    // Once-per-item guards for the captionsLanguages and audioTracks events. resetInternalState
    // clears both, and resuming from casting also clears the audio one.
    private boolean hasEmittedCaptionsLanguages;
    private boolean hasEmittedAudioTracks;
    // Passed to the media item factory for every item it builds.
    private boolean useDrmSessionsForClearContent;
    // Video and source of the item at currentIndex, cached for event properties. They are updated
    // after additions, index changes and media item transitions; setVideoSource can also set them
    // directly.
    @Nullable
    private Video currentVideo;
    @Nullable
    private Source currentSource;
    // Videos in player order. Kept index-aligned with mediaItems and with the ExoPlayer's media
    // items, so one index addresses all three.
    private final List<Video> playlist = new ArrayList<>();
    // Read by the loaders' threads (the short-TTL lookup) while the main thread edits it.
    private final List<PlaybackMediaItem> mediaItems = new CopyOnWriteArrayList<>();
    // Index of the current item in playlist and mediaItems, or C.INDEX_UNSET before anything is
    // added. It is copied from the player after each change to the player's item list.
    private int currentIndex = C.INDEX_UNSET;
    // Cap on the video bitrate. Values below 1 are treated as no cap, that is Integer.MAX_VALUE.
    private int peakBitrate;

    // Last position read from the player in ms, not adjusted for live. play() compares against it;
    // the poller, state reports, getPlayStateProperties and destroyPlayer refresh it.
    protected long playheadPosition;
    // Target of the last seek in player time, reported in didSeekTo.
    protected long seekPosition;
    // Live window range in ms relative to the stream start. updateLiveWindowRange fills these
    // fields and resetInternalState sets them to -1. For on-demand content without a known
    // duration, getDuration falls back to maxPosition.
    private long minPosition;
    private long maxPosition;
    private long liveWindowDuration;
    // Chooses which Source of a Video to play. setEventEmitter rebuilds it on the new emitter.
    private DefaultSourceSelectionController sourceController;
    // Replaced in setEventEmitter by a copy bound to the new emitter.
    private Analytics analytics;
    // Bound to the looper of the thread that ran the constructor. awaitOnUi and the delayed seek
    // retry post to it.
    protected final Handler mainHandler;
    // Static, so one notification is shared by every playback instance.
    // maybeUpdatePlaybackNotification points it at whichever playback plays.
    private static PlaybackNotification notification = null;
    // Created with the first player, then released and nulled together with that player in
    // destroyPlayer.
    private MediaSession mediaSession;
    // Main-looper handler that runs playerStatePoller.
    private final Handler progressHandler;
    // Set once the player has been prepared after items were added, and cleared when the player is
    // destroyed. The 360-frame listener calls prepare only while it is unset.
    private final AtomicBoolean prepared = new AtomicBoolean();
    // Requests one application of the video track override. maybeApplyVideoSelectionOverride
    // clears it after applying.
    private boolean applyVideoSelectionOverride;
    // Survives player releases and is given to each new player.
    private DefaultTrackSelector trackSelector;
    // Bound to the current player. It is recreated with each player and nulled on destroy, so
    // callers check it for null.
    private TrackSelectorHelper trackSelectorHelper;
    // View-side callbacks. Being a HashSet, the notification order is undefined, and adding the
    // same listener twice keeps only one copy.
    private final Set<Listener> listeners = new HashSet<>();
    // Item index seen at the last position discontinuity, used to detect that the item changed.
    private int lastMediaItemIndex = C.INDEX_UNSET;
    // Reason of the last discontinuity. reportPlayerState does not treat STATE_ENDED as completion
    // when this reason was a removal.
    private int lastMediaChangeReason;
    // Window start time captured the first time the live window range is computed, -1 until then.
    // The DASH elapsed time is measured from it.
    private long liveStreamStartTime = -1;
    private ExoPlayerDrmSessionManager drmSessionManager;
    // Read when a player is built, so a change affects only players created afterwards.
    private LoadControlConfig loadControlConfig;
    // Defaults to true and is passed to the factory when items are built. Its getter overwrites it
    // with the current item's value.
    private boolean allowHlsChunklessPreparation;
    // True during replace, so the transitions caused by removing and re-adding the item emit
    // nothing.
    private boolean isReplacingMediaItem;
    // Backing values for the deprecated accessors. createLoadControl takes its buffer sizes from
    // loadControlConfig instead.
    private long minBufferDurationToSwitchUp = 5000L;
    private long maxBufferDurationToSwitchDown = 20000L;
    private int minBufferMs = 2500;
    private int minRebufferMs = 5000;

    // Reused holders for timeline queries, so reading a window or period does not allocate. Their
    // contents are only valid right after the call that filled them.
    private final Timeline.Period periodHolder = new Timeline.Period();
    private final Timeline.Window windowHolder = new Timeline.Window();
    // Created on the first player build unless it was set beforehand, and reused for later
    // players.
    private DefaultRenderersFactory defaultRenderersFactory;
    // Item index and content position saved when the player errs or is destroyed. Each handled
    // media item transition resets them to unset.
    private int resumeWindow;
    private long resumePosition;
    // HTTP factory tagged with the user agent that reports transfers to the bandwidth meter. It
    // can be replaced, but not with null.
    @NonNull
    private HttpDataSource.Factory httpDataSourceFactory;
    // Null before the first item is added and after destroyPlayer. A play event recreates it.
    private ExoPlayer exoPlayer;
    // Mirrors the player's isPlaying callback, and is also forced by play, pause and content
    // interruption. The poller reports only while it is true.
    private boolean isPlaying;
    // previousState is the last state handled by reportPlayerState. The other two are the last
    // values seen, so a report acts only when one of them changed.
    private int previousState = -1;
    private boolean previousPlayWhenReady;
    private int previousPlaybackState;
    private ExoPlayerVideoDisplayComponent.InternalErrorListener internalErrorListener;
    private ExoPlayerVideoDisplayComponent.InfoListener debugListener;
    private ExoPlayerVideoDisplayComponent.CaptionListener captionListener;
    // Whether the live window is deep enough for DVR, as set by updateLiveWindowRange.
    boolean isSeekable = false;
    // Set on a player error. While it is set, each position discontinuity saves the resume
    // position.
    private boolean inErrorState;
    // Override used for the video renderer unless a SelectionOverrideCreator was set. It is the
    // empty creator below Lollipop.
    @NonNull
    private TrackSelectionOverrideCreator videoTrackSelectionOverrideCreator;
    private SelectionOverrideCreator selectionOverrideCreator;
    private Map<String, String> videoDisplayProperties = new HashMap<>();
    // Playhead before the pending seek, or -1 when no seek is pending; emitDidSeekTo resets it.
    // While it is set, play() does not seek, and reaching STATE_READY emits didSeekTo.
    protected long fromSeekPosition = -1;
    // Media source callbacks: they log loads, feed the debug listener, emit buffered-update and
    // engagement analytics, and react to expired manifests on load errors.
    protected final MediaSourceEventListener adaptiveMediaSourceEventListener = new MediaSourceEventListener() {
        // Only logs the load and forwards it to the debug listener. A load without a track format
        // logs "null" for bitrate and size.
        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
            Format trackFormat = mediaLoadData.trackFormat;
            int trackType = mediaLoadData.trackType;
            int dataType = mediaLoadData.dataType;
            int trackSelectionReason = mediaLoadData.trackSelectionReason;
            long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;

            String bitrate = trackFormat == null ? "null" : Integer.toString(trackFormat.bitrate);
            String height = trackFormat == null ? "null" : Integer.toString(trackFormat.height);
            String width = trackFormat == null ? "null" : Integer.toString(trackFormat.width);
            Log.v(TAG, "onLoadStarted: sourceId: " + trackType
                    + ", type: " + dataType
                    + ", trigger: " + trackSelectionReason
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", mediaStartTimeMs: " + mediaStartTimeMs
                    + ", mediaEndTimeMs: " + mediaEndTimeMs
            );

            if (debugListener != null) {
                debugListener.onLoadStarted(trackType, dataType, trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs);
            }
        }

        // For media chunks, emits the buffered position and an engagement event with the measured
        // throughput after the debug callback. Loads of other data types stop after that callback.
        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Format trackFormat = mediaLoadData.trackFormat;
            int trackType = mediaLoadData.trackType;
            int dataType = mediaLoadData.dataType;
            int trackSelectionReason = mediaLoadData.trackSelectionReason;
            long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;

            long bytesLoaded = loadEventInfo.bytesLoaded;
            long elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs;
            long loadDurationMs = loadEventInfo.loadDurationMs;

            String bitrate = trackFormat == null ? "null" : Integer.toString(trackFormat.bitrate);
            String height = trackFormat == null ? "null" : Integer.toString(trackFormat.height);
            String width = trackFormat == null ? "null" : Integer.toString(trackFormat.width);
            Log.v(TAG, "onLoadCompleted: sourceId: " + trackType
                    + ", type: " + dataType
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", startTime: " + mediaStartTimeMs
                    + ", endTime: " + mediaEndTimeMs
            );

            if (debugListener != null) {
                debugListener.onLoadCompleted(trackType, bytesLoaded, dataType, trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
            }

            // Only media loads report buffering and engagement, and only while a player exists.
            if (dataType == C.DATA_TYPE_MEDIA && exoPlayer != null) {
                Map<String, Object> bufferedUpdateProperties = new HashMap<>();
                bufferedUpdateProperties.put("bufferedPosition", exoPlayer.getBufferedPosition());
                bufferedUpdateProperties.put("percentComplete", exoPlayer.getBufferedPercentage());
                eventEmitter.emit("bufferedUpdate", bufferedUpdateProperties);

                // Loads shorter than a second count as one second, so the divisor below is at
                // least 1.
                if (loadDurationMs < 1000) {
                    loadDurationMs = 1000;
                }

                // Bits per whole second, with the duration truncated to whole seconds. For
                // example, 250 000 bytes over 1 500 ms gives 2 000 000 / 1 = 2 000 000 bps, and
                // over 2 900 ms gives 2 000 000 / 2 = 1 000 000 bps.
                long measuredBps = (bytesLoaded * 8) / (loadDurationMs / 1000);

                Map<String, Object> analyticsEngagementProperties = new HashMap<>();
                // getRenditionUrl looks the format up in the current manifest and falls back to
                // the URI of the current item.
                analyticsEngagementProperties.put("renditionUrl", Convert.toString(getRenditionUrl(trackFormat, trackType)));
                // Buffered position in whole seconds; for example, 12 750 ms becomes 12.
                analyticsEngagementProperties.put("forwardBufferSeconds", exoPlayer.getBufferedPosition() / 1000);
                analyticsEngagementProperties.put("measuredBps", measuredBps);
                analyticsEngagementProperties.put("mediaBytesTransferred", playerBandwidthMeter.getTotalBytesTransferred());
                analyticsEngagementProperties.put("renditionMimeType", trackFormat == null ? "" : trackFormat.containerMimeType);
                analyticsEngagementProperties.put("renditionHeight", trackFormat == null ? 0 : trackFormat.height);
                analyticsEngagementProperties.put("renditionWidth", trackFormat == null ? 0 : trackFormat.width);
                analyticsEngagementProperties.put("renditionIndicatedBps", trackFormat == null ? 0 : trackFormat.bitrate);
                eventEmitter.emit("analyticsVideoEngagement", analyticsEngagementProperties);
            }
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            int trackType = mediaLoadData.trackType;
            long bytesLoaded = loadEventInfo.bytesLoaded;
            Log.v(TAG, "onLoadCanceled: trackType: " + trackType + ", bytesLoaded: " + bytesLoaded);
        }

        // Every load error is logged, emitted as an error event, passed to the internal error
        // listener and followed by a state report, before the expired-manifest check below runs.
        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            int trackType = mediaLoadData.trackType;

            Log.e(TAG, "onLoadError track type:" + trackType, error);
            emitErrorEvent("onLoadError: sourceId: " + trackType, error);

            if (internalErrorListener != null) {
                internalErrorListener.onLoadError(trackType, error);
            }

            // The failed load may have changed the player state, so buffering and ready
            // transitions are reported now.
            reportPlayerState();

            // A 403 on a video whose manifest TTL has run out is taken as an expired manifest. The
            // current item is refreshed through the catalog, which blocks this thread for up to
            // ten seconds.
            if (error instanceof HttpDataSource.InvalidResponseCodeException &&
                    ((HttpDataSource.InvalidResponseCodeException) error).responseCode == 403 &&
                    currentVideo != null && !VideoUtil.isManifestTtlValid(currentVideo)) {
                PlaybackMediaItem mediaItem = getCurrentMediaItem();
                // The DRM branch of refresh rebuilds its item itself; otherwise the item is built
                // again here so that the player loads the renewed source URL.
                if (refresh(mediaItem) && mediaItem.drmSession == null) {
                    replace(mediaItems.indexOf(mediaItem), mediaItem.video);
                }
            }
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;
            Log.v(TAG, "onUpstreamDiscarded: sourceId: " + windowIndex
                    + ", mediaStartTimeMs: " + mediaStartTimeMs
                    + ", mediaEndTimeMs: " + mediaEndTimeMs);
        }

        // Runs when the format being played changes. It emits renditionChanged with the cached
        // video and source, an engagement event without buffer or throughput figures, and passes
        // the format to the debug listener by track type.
        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Format trackFormat = mediaLoadData.trackFormat;
            int trackType = mediaLoadData.trackType;
            int dataType = mediaLoadData.dataType;
            int trackSelectionReason = mediaLoadData.trackSelectionReason;
            long mediaStartTimeMs = mediaLoadData.mediaStartTimeMs;
            long mediaEndTimeMs = mediaLoadData.mediaEndTimeMs;

            String bitrate = trackFormat == null ? "null" : Integer.toString(trackFormat.bitrate);
            String height = trackFormat == null ? "null" : Integer.toString(trackFormat.height);
            String width = trackFormat == null ? "null" : Integer.toString(trackFormat.width);
            Log.v(TAG, "onDownstreamFormatChanged: sourceId: " + trackType
                    + ", type: " + dataType
                    + ", trigger: " + trackSelectionReason
                    + ", bitrate: " + bitrate
                    + ", height: " + height
                    + ", width: " + width
                    + ", startTime: " + mediaStartTimeMs
                    + ", endTime: " + mediaEndTimeMs);


            Map<String, Object> renditionChangedMap = new HashMap<>();
            renditionChangedMap.put("video", currentVideo);
            renditionChangedMap.put("source", currentSource);
            renditionChangedMap.put("exoplayerFormat", trackFormat);
            eventEmitter.emit("renditionChanged", renditionChangedMap);

            Map<String, Object> analyticsEngagementProperties = new HashMap<>();
            analyticsEngagementProperties.put("renditionUrl", Convert.toString(getRenditionUrl(trackFormat, trackType)));
            analyticsEngagementProperties.put("renditionIndicatedBps", trackFormat == null ? 0 : trackFormat.bitrate);
            analyticsEngagementProperties.put("renditionMimeType", trackFormat == null ? "" : trackFormat.containerMimeType);
            analyticsEngagementProperties.put("renditionHeight", trackFormat == null ? 0 : trackFormat.height);
            analyticsEngagementProperties.put("renditionWidth", trackFormat == null ? 0 : trackFormat.width);
            analyticsEngagementProperties.put("mediaBytesTransferred", playerBandwidthMeter.getTotalBytesTransferred());
            eventEmitter.emit("analyticsVideoEngagement", analyticsEngagementProperties);

            if (debugListener != null) {
                // Only video and audio formats reach the debug listener; other track types are
                // only logged.
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    debugListener.onVideoFormatEnabled(trackFormat, trackSelectionReason, mediaStartTimeMs);
                } else if (trackType == C.TRACK_TYPE_AUDIO) {
                    debugListener.onAudioFormatEnabled(trackFormat, trackSelectionReason, mediaStartTimeMs);
                }
            }
        }
    };
    // DRM callbacks. Only session manager errors reach the error event and the internal error
    // listener; the other callbacks just log.
    protected final DrmSessionEventListener drmEventListener = new DrmSessionEventListener() {
        @Override
        public void onDrmSessionAcquired(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, int state) {
            Log.v(TAG, " - onDrmSessionAcquired");
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysLoaded");
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
            emitErrorEvent("onDrmSessionManagerError", error);
            if (internalErrorListener != null) {
                internalErrorListener.onDrmSessionManagerError(error);
            }
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysRestored");
        }

        @Override
        public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmKeysRemoved");
        }

        @Override
        public void onDrmSessionReleased(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            Log.v(TAG, " - onDrmSessionReleased");
        }
    };

    // Lets the data sources check and renew short-lived manifest URLs. A request is matched to a
    // media item by exact URL, and the item answers both whether it has expired and what its new
    // URL is.
    private final MultiDataSource.ShortTtlHandler shortTtlHandler = new MultiDataSource.ShortTtlHandler() {
        // Requests that match no item are never reported as expired.
        @Override
        public boolean isExpired(DataSpec dataSpec) {
            PlaybackMediaItem mediaItem = lookup(dataSpec);
            return mediaItem != null && !VideoUtil.isManifestTtlValid(mediaItem.video);
        }

        // refresh blocks on the catalog. On success the item's source holds the renewed URL, which
        // becomes the new request; null means the request cannot be renewed.
        @Nullable
        @Override
        public DataSpec refresh(DataSpec dataSpec) {
            PlaybackMediaItem mediaItem = lookup(dataSpec);
            if (mediaItem != null && ExoMediaPlayback.this.refresh(mediaItem)) {
                return new DataSpec.Builder()
                        .setUri(mediaItem.source.getUrl())
                        .build();
            }
            return null;
        }

        // Linear scan comparing the request URI, as a string, with each item's source URL. The
        // first match wins, so two items with the same URL resolve to the earlier one. Iterating
        // the copy-on-write list walks a snapshot, so main-thread edits do not disturb the scan.
        @Nullable
        private PlaybackMediaItem lookup(DataSpec dataSpec) {
            String dataSpecUriString = dataSpec.uri.toString();

            for (PlaybackMediaItem mediaItem : mediaItems) {
                String mediaSourceUriString = mediaItem.source.getUrl();
                if (dataSpecUriString.equals(mediaSourceUriString)) {
                    return mediaItem;
                }
            }
            return null;
        }
    };

    // Player callbacks. They are attached when a player is created, and detached while content is
    // interrupted.
    private final Player.Listener exoplayerEventListener = new Player.Listener() {

        // A new timeline can bring a duration or a live window, so listeners are sent the updated
        // values.
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
            emitDurationChanged();
        }

        // The helper's track info is refreshed first, so the media type, video override and
        // caption lookups below see the new tracks. Live or on-demand is judged from the player's
        // current item.
        @Override
        public void onTracksChanged(Tracks tracks) {
            trackSelectorHelper.updateTracksGroupInfos(tracks.getGroups());
            analytics.setMediaType(MediaSourceUtil.isAudioOnly(tracks) ? Analytics.MediaType.AUDIO : Analytics.MediaType.VIDEO);
            analytics.setDeliveryType(isLive() ? Analytics.DeliveryType.LIVE : Analytics.DeliveryType.ON_DEMAND);
            maybeApplyVideoSelectionOverride();
            emitCaptionsOnTrackChange();
        }

        // A seek that waited for data completes when the player becomes ready; fromSeekPosition is
        // -1 when no seek is pending.
        @Override
        public void onPlaybackStateChanged(final int playbackState) {
            if (fromSeekPosition != -1 && playbackState == Player.STATE_READY) {
                emitDidSeekTo();
            }

            reportPlayerState();
        }

        // The error is emitted twice: once with message, video and source through emitErrorEvent,
        // and once with only the exception.
        @Override
        public void onPlayerError(@NonNull final PlaybackException e) {
            Log.w(TAG, "onPlayerError() called with: e = [" + e + "]. Error code: " + e.errorCode
                    + " (" + e.getErrorCodeName() + ")", e);
            emitErrorEvent("onPlayerError", e);
            Map<String, Object> errorProperties = Collections.singletonMap("error", e);
            eventEmitter.emit("error", errorProperties);
            inErrorState = true;

            // Falling behind a live window is recovered by jumping to the default position and
            // preparing again. Any other error reports the source as not playable.
            if (isBehindLiveWindow((ExoPlaybackException) e)) {
                clearResumePosition();
                exoPlayer.seekToDefaultPosition();
                exoPlayer.prepare();
            } else {
                emitSourceNotPlayable(e);
            }

            if (internalErrorListener != null) {
                internalErrorListener.onPlayerError(e);
            }
        }

        // Compares the player's item index with the one seen last time, whatever the discontinuity
        // reason, to detect that the current media item changed.
        @Override
        public void onPositionDiscontinuity(
                @NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition,
                int reason) {
            int index = exoPlayer.getCurrentMediaItemIndex();
            if (lastMediaItemIndex != index) {
                // MediaItem changed
                for (Listener eventListener : listeners) {
                    eventListener.onMediaItemChanged();
                }
                // Only automatic transitions complete the previous item. The first change, which
                // has no previous index, and seeks into another item do not emit completed.
                if (lastMediaItemIndex != C.INDEX_UNSET && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    // report the completion of the played MediaItem, with its own position and duration
                    long oldDuration = exoPlayer.getCurrentTimeline().getWindow(oldPosition.mediaItemIndex, windowHolder).getDurationMs();
                    Map<String, Object> completedProperties = new HashMap<>();
                    completedProperties.put("playheadPosition",
                            NumberUtil.safeLongToInt(oldPosition.positionMs));
                    completedProperties.put("playheadPositionLong", oldPosition.positionMs);
                    completedProperties.put("video", currentVideo);
                    completedProperties.put("duration", oldDuration);
                    completedProperties.put("durationLong", oldDuration);

                    eventEmitter.emit("completed", completedProperties);
                }
                lastMediaItemIndex = index;
            }
            if (inErrorState) {
                // mark the position where playback should recover after an error
                updateResumePosition();
            }
            // Kept for reportPlayerState, which ignores STATE_ENDED right after a removal.
            lastMediaChangeReason = reason;
        }

        // Handles automatic, playlist-change and seek transitions; repeat transitions fall outside
        // the first check and are ignored.
        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                    || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
                    || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                // During replace, the removal and re-adding would look like a switch to another
                // video, so nothing is emitted for them.
                if (isReplacingMediaItem) {
                    return;
                }

                emitMediaItemTransitionCompat(mediaItem, reason);

                // A playlist change is not a play request, so only automatic and seek transitions
                // emit a duration update and play for the new video.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                        || reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                    emitDurationChanged();

                    Map<String, Object> propsPlay = new HashMap<>();
                    propsPlay.put("video", currentVideo);
                    eventEmitter.emit("play", propsPlay);
                }
                // No saved resume position means a fresh item: C.TIME_UNSET is negative and so
                // below 1, as is 0. In that case the byte counter used for engagement starts over.
                if (resumePosition < 1) {
                    playerBandwidthMeter.resetTotalBytesTransferred();
                }
                clearResumePosition();
                // Reapplies the bitrate cap and requests the video override for the new item.
                updateTrackSelectorPeakBitrate();

                for (Listener eventListener : listeners) {
                    eventListener.onSetProjectionFormat();
                }
            }
        }

        // Cues are forwarded only while a text renderer exists and is not disabled in the
        // selector. It is disabled when sideloaded captions were chosen.
        @Override
        public void onCues(@NonNull final List<Cue> cues) {
            Log.v(TAG, "onCues: " + cues);
            final int trackIndex = trackSelectorHelper != null ? trackSelectorHelper.getRendererIndex(C.TRACK_TYPE_TEXT) : INTEGER_UNSET_VALUE;
            final boolean isTrackEnabled = trackIndex != INTEGER_UNSET_VALUE
                    && trackSelector != null
                    && !trackSelector.getParameters().getRendererDisabled(trackIndex);
            if (captionListener != null && isTrackEnabled) {
                captionListener.onCues(cues);
            }

            // An empty cue list clears the shown caption with an empty text event, and only while
            // the text track is enabled.
            if (cues == null || cues.isEmpty()) {
                if (isTrackEnabled) {
                    eventEmitter.emit("caption", Collections.singletonMap("text", ""));
                }
                return;
            }

            // Each cue becomes its own caption event, and all of them carry the same playhead
            // position.
            final long playheadPosition = exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();

            for (Cue cue : cues) {
                Map<String, Object> captionProperties = new HashMap<>();
                CharSequence text = cue.text;
                captionProperties.put("text", text != null ? text.toString() : null);
                captionProperties.put("alignment", cue.textAlignment);
                captionProperties.put("line", cue.line);
                captionProperties.put("lineType", cue.lineType);
                captionProperties.put("lineAnchor", cue.lineAnchor);
                captionProperties.put("position", cue.position);
                captionProperties.put("positionAnchor", cue.positionAnchor);
                captionProperties.put("size", cue.size);
                captionProperties.put("playheadPosition", NumberUtil.safeLongToInt(playheadPosition));
                captionProperties.put("playheadPositionLong", playheadPosition);

                eventEmitter.emit("caption", captionProperties);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            ExoMediaPlayback.this.isPlaying = isPlaying;
        }

        @Override
        public void onVolumeChanged(float volume) {
            Map<String, Object> volumeChangeMap = new HashMap<>();
            volumeChangeMap.put("volume", volume);
            eventEmitter.emitNow("volumeChange", volumeChangeMap);
        }
    };

    // Decoder, dropped-frame and underrun statistics go to the debug and internal error listeners,
    // each in two overloads. Video size changes go to the view listeners.
    private final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (debugListener != null) {
                debugListener.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs);
                debugListener.onDecoderInitialized(eventTime, C.TRACK_TYPE_AUDIO, decoderName, initializationDurationMs);
            }
        }

        @Override
        public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (debugListener != null) {
                debugListener.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs);
                debugListener.onDecoderInitialized(eventTime, C.TRACK_TYPE_VIDEO, decoderName, initializationDurationMs);
            }
        }

        @Override
        public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {
            Log.v(TAG, "onDroppedFrames: count: " + droppedFrames + ", elapsed: " + elapsedMs);
            if (debugListener != null) {
                debugListener.onDroppedFrames(eventTime, droppedFrames, elapsedMs);
                debugListener.onDroppedFrames(droppedFrames, elapsedMs);
            }
        }

        @Override
        public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
            Log.v(TAG, "onVideoSizeChanged() called with: eventTime = [" + eventTime + "], videoSize = [" + videoSize + "]");
            for (Listener eventListener : listeners) {
                eventListener.onVideoSizeChanged(videoSize.width, videoSize.height);
            }
            Source source = getCurrentSource();
            // For MP4 sources, a size change also sends the duration again.
            if (source != null && source.getDeliveryType().equals(DeliveryType.MP4)) {
                emitDurationChanged();
            }
        }

        @Override
        public void onAudioUnderrun(@NonNull EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
            Log.e(TAG, "onAudioTrackUnderrun: bufferSize = " + bufferSize + ", bufferSizeMs = " + bufferSizeMs + ", elapsedSinceLastFeedMs = " + elapsedSinceLastFeedMs);
            if (internalErrorListener != null) {
                internalErrorListener.onAudioTrackUnderrun(eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                internalErrorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }
    };

    private final BandwidthMeter.EventListener bandwidthMeterEventListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
            Log.v(TAG, "onBandwidthSample: elapsedMs: " + elapsedMs + ", bytes: " + bytes + ", bitrateEstimate: " + bitrateEstimate);
            if (debugListener != null) {
                debugListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
            }
        }
    };

    public Boolean isUsingBumper() {
        return useBumper;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    // Returns the current item's DRM manager only when it is an ExoPlayerDrmSessionManager;
    // otherwise returns null.
    public ExoPlayerDrmSessionManager getExoPlayerDrmSessionManager() {
        PlaybackMediaItem mediaItem = getCurrentMediaItem();
        if(mediaItem != null && mediaItem.drmSession instanceof ExoPlayerDrmSessionManager) {
            return mediaItem.drmSession;
        } else {
            return null;
        }
    }

    // Falls back to WidevineMediaDrmCallback.EMPTY when there is no DRM manager for the current
    // item.
    public WidevineMediaDrmCallback getWidevineMediaDrmCallback() {
        ExoPlayerDrmSessionManager sessionManager = getExoPlayerDrmSessionManager();
        return sessionManager != null ? (WidevineMediaDrmCallback) sessionManager.getMediaDrmCallback() : WidevineMediaDrmCallback.EMPTY;
    }

    /**
     * Interface definition of callbacks invoked on ExoPlayer and render view changes
     */
    public interface Listener {
        /**
         * Called after each player creation, once the player listeners and the media session are
         * attached.
         */
        void onPlayerInitialized();

        /**
         * Called in destroyPlayer before the player is released.
         */
        void onPlayerReleased();

        /**
         * Called after each handled media item transition, so the view can set the projection of
         * the new item.
         */
        void onSetProjectionFormat();

        /**
         * Called when content is interrupted; onShowRenderView is called when it resumes.
         */
        void onHideRenderView();

        void onShowRenderView();

        void onVideoSizeChanged(int width, int height);

        /**
         * Called after items are added and the player has been prepared.
         */
        void onConfigureSurface();

        /*
          Callback invoked when ExoPlayer.getCurrentMediaItem() changes,
          including MediaItems within a playlist.
         */
        default void onMediaItemChanged() {  }
    }

    // Registers the handlers for the events this class listens to. It runs from the constructor
    // and again from setEventEmitter on the new emitter.
    protected void initializeListeners() {
        // Setup listeners
        addListener("play", new ExoPlayerOnPlayListener());
        addListener("seekTo", new ExoPlayerOnSeekListener());
        addListener("pause", new ExoPlayerOnPauseListener());
        addListener("stop", new ExoPlayerOnStopListener());
        addListener("willInterruptContent", new ExoPlayerOnWillInterruptContentListener());
        addListener("willResumeContent", new ExoPlayerOnWillResumeContentListener());
        addListener("setVolume", new ExoPlayerOnSetVolumeListener());
        addListener("on360FrameAvailable", new OnFrameAvailableListener());
        // A finished seek or a newly set video ends the state of a seek carrying a video.
        addListener("didSeekTo", event -> isSeekInProgress = false);
        addListener("didSetVideo", event -> isSeekInProgress = false);
        addListener("didPlay", event -> maybeUpdatePlaybackNotification());
        addListener("resumeFromCastSession", this::handleResumeFromCasting);
        // When analytics base params arrive without this player's feature pair, the pair is added
        // by emitting addAnalyticsBaseParams. When the params already carry it, nothing is
        // emitted, which stops the two events from looping.
        eventEmitter.on("didSetAnalyticsBaseParams", event -> {
            Map<String, String> analyticsBaseParams = (Map<String, String>) event.properties.get("baseParams");
            String playerName = analyticsBaseParams != null ? analyticsBaseParams.get(FEATURE) : null;
            boolean exoPlayerBaseParamsMissing = playerName == null || !playerName.equals(EXOPLAYER_ON);
            if (exoPlayerBaseParamsMissing) {
                emitAddAnalyticsBaseParams();
            }
        });
        addListener("selectAudioTrack", new OnSelectAudioTrackListener());
        addListener("selectClosedCaptionTrack", new OnSelectClosedCaptionTrackListener());
    }

    // Builds a player with the shared track selector, the renderers factory, a load control from
    // loadControlConfig and the shared bandwidth meter, then creates a track selector helper for
    // it. The finally block attaches the listeners, creates the media session if none exists, and
    // notifies the view listeners.
    @NonNull
    private ExoPlayer createExoPlayer() {
        try {
            // The selector and the renderers factory outlive a destroyed player and are reused by
            // the next one.
            if (trackSelector == null) {
                trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
            }
            if (null == defaultRenderersFactory) {
                defaultRenderersFactory = new DefaultRenderersFactory(context);
            }

            ExoPlayer.Builder builder = new ExoPlayer.Builder(context, defaultRenderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(createLoadControl())
                    .setBandwidthMeter(playerBandwidthMeter);

            exoPlayer = builder.build();
            if (mediaStore == null) {
                trackSelectorHelper = new TrackSelectorHelper(exoPlayer, trackSelector);
            } else {
                trackSelectorHelper = new TrackSelectorHelper(exoPlayer, trackSelector, mediaStore);
            }

        } finally {
            exoPlayer.addListener(exoplayerEventListener);
            exoPlayer.addAnalyticsListener(analyticsListener);

            // A session is kept only while it is not released. destroyPlayer nulls it, so the next
            // player gets a new session.
            if (mediaSession == null) {
                mediaSession = new MediaSession.Builder(context, exoPlayer)
                        .setId(MEDIA_SESSION_TAG + System.currentTimeMillis())
                        .setCallback(mediaSessionCallback)
                        .build();
            }

            for (Listener eventListener : listeners) {
                eventListener.onPlayerInitialized();
            }
        }

        return exoPlayer;
    }

    // Maps the media play/pause key to play or pause events on the bus, so they go through the
    // same handlers as UI actions. Intents without extras or without a key event get the session's
    // default handling; other keys return false.
    MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {

        @Override
        public boolean onMediaButtonEvent(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controllerInfo, @NonNull Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                return MediaSession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
            }

            KeyEvent keyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return MediaSession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
            }

            Map<String, Object> properties = new HashMap<>();
            properties.put("eventSource", this);

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (isPlaying()) {
                        eventEmitter.emit("pause", properties);
                    } else {
                        eventEmitter.emit("play", properties);
                    }
                    return true;
            }
            return false;
        }
    };


    public MediaSession getMediaSession() {
        return mediaSession;
    }

    // Reads the flag from the current item and stores it, so items built later take the current
    // item's value. Returns false when there is no current item.
    public boolean getAllowHlsChunklessPreparation() {
        if (getCurrentMediaItem() == null) {
            return false;
        }
        allowHlsChunklessPreparation = getCurrentMediaItem().getAllowHlsChunklessPreparation();
        return allowHlsChunklessPreparation;
    }

    public void setAllowHlsChunklessPreparation(boolean allowHlsChunklessPreparation) {
        this.allowHlsChunklessPreparation = allowHlsChunklessPreparation;
    }

    public boolean getUseDrmSessionsForClearContent() {
        return useDrmSessionsForClearContent;
    }

    public void setUseDrmSessionsForClearContent(boolean useDrmSessionsForClearContent) {
        this.useDrmSessionsForClearContent = useDrmSessionsForClearContent;
    }

    // Null when currentIndex is unset or out of range.
    @VisibleForTesting
    private PlaybackMediaItem getCurrentMediaItem() {
        int index = getCurrentIndex();
        if (index >= 0 && index < mediaItems.size()) {
            return mediaItems.get(index);
        } else {
            return null;
        }
    }

    public DefaultSourceSelectionController getSourceController() {
        return sourceController;
    }

    // A read-only view that follows later playlist changes.
    public List<Video> getPlaylist() {
        return Collections.unmodifiableList(playlist);
    }

    // Replaces the whole playlist with one video created from the path. Both lists and the
    // player's items are cleared first, so add inserts at index 0 and the player seeks to the
    // default position.
    public Video setVideoPath(String videoPath) {
        currentVideo = null;
        currentSource = null;
        playlist.clear();
        mediaItems.clear();
        if (exoPlayer != null) {
            exoPlayer.clearMediaItems();
        }
        Video video = Video.createVideo(videoPath);
        add(video);
        return video;
    }

    // Same as the one-argument form, but the captions are attached to the video before it is
    // added.
    public Video setVideoPath(String videoPath, Map<String, String> languageCodeCaptionsMap) {
        currentVideo = null;
        currentSource = null;
        playlist.clear();
        mediaItems.clear();
        if (exoPlayer != null) {
            exoPlayer.clearMediaItems();
        }
        Video video = Video.createVideo(videoPath);
        VideoUtil.addCaptions(video, languageCodeCaptionsMap);
        add(video);
        return video;
    }

    // Appends at the end of the playlist.
    public void add(Video video) {
        add(playlist.size(), video);
    }

    public void add(int index, Video video) throws IndexOutOfBoundsException {
        addAll(index, Collections.singleton(video));
    }

    public void addAll(Collection<Video> videos) {
        addAll(playlist.size(), videos);
    }

    public void addAll(int index, Collection<Video> videos) throws IndexOutOfBoundsException {
        onAddVideos(index, videos);
    }

    public Video getVideoAt(int index) {
        return playlist.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // On the main thread, and waiting for completion: seeks the player to the start of the item,
    // emits its poster if the item differs, then updates the cached video, source and index. Does
    // nothing without a player. The player's IllegalSeekPositionException for a bad index is
    // rethrown as IndexOutOfBoundsException.
    public void setCurrentIndex(int index) throws IndexOutOfBoundsException {
        if (exoPlayer != null) {
            awaitOnUi(() -> {
                try {
                    exoPlayer.seekTo(index, 0);
                    if (index != currentIndex) {
                        emitSetVideoStill(getVideoAt(index));
                    }
                    PlaybackMediaItem mediaItem = mediaItems.get(index);
                    currentVideo = mediaItem.video;
                    currentSource = mediaItem.source;
                    currentIndex = index;
                } catch (IllegalSeekPositionException e) {
                    throw new IndexOutOfBoundsException(e.getLocalizedMessage());
                }
            });
        }
    }

    // Removes the item from all three lists in one main-thread step, so their indices stay
    // aligned. An out-of-range index emits an error instead.
    public void remove(int index) {
        awaitOnUi(() -> {
            if (index >= 0 && index < playlist.size()) {
                playlist.remove(index);
                mediaItems.remove(index);
                if (exoPlayer != null) {
                    exoPlayer.removeMediaItem(index);
                    // Removing an earlier item moves the current one up without a transition.
                    currentIndex = exoPlayer.getCurrentMediaItemIndex();
                }
                emitDidChangeList();
                return;
            }
            emitErrorEvent("Error at removing an item with index " + index
                    + " from the playlist with size " + playlist.size());
        });
    }

    // Empties all lists and the player's items and resets the per-item state. didChangeList is
    // emitted only if something was removed.
    public void clear() {
        awaitOnUi(() -> {
            boolean hadItems = playlist.size() > 0;
            playlist.clear();
            mediaItems.clear();
            if (exoPlayer != null) {
                exoPlayer.clearMediaItems();
            }
            resetInternalState();
            if (hadItems) {
                emitDidChangeList();
            }
        });
    }

    @Nullable
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Nullable
    public TrackSelectorHelper getTrackSelectorHelper() {
        return trackSelectorHelper;
    }

    // Takes effect only for players built afterwards, since createExoPlayer reads the field.
    public void setTrackSelector(@NonNull DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    // Looks up the URL for the format in the current manifest. When none is found or there is no
    // format, it uses the URI of the current media item, and an empty string if that cannot be
    // read, including when there is no player.
    private String getRenditionUrl(Format trackFormat, int trackType) {
        Object manifest = exoPlayer == null ? null : exoPlayer.getCurrentManifest();
        String renditionUrl = trackFormat == null ? "" : MediaSourceUtil.findRenditionUrl(manifest, trackType, trackFormat);
        if (TextUtils.isEmpty(renditionUrl)) {
            // Fall back to the URI of the current media item
            try {
                renditionUrl = exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
            } catch (Exception e) {
                renditionUrl = "";
            }
        }
        return renditionUrl;
    }

    // Builds one media item per video, then updates the lists and, on the main thread, the player.
    // For each non-null video the Dolby Atmos check runs and a source is chosen, and
    // didSelectSource and setSource are emitted before the player knows the item. A null video, a
    // missing source or any other failure emits an error and that video is skipped, so fewer items
    // than videos may be added.
    private void onAddVideos(int fromIndex, Collection<Video> videos) {
        // Taken before the lists grow. Only additions to an empty playlist seek to the default
        // position.
        boolean wasAtBeginning = playlist.size() == 0;
        PlaybackMediaItem.Factory mediaItemFactory = new PlaybackMediaItem.Factory(this);
        List<MediaSource> mediaSources = new ArrayList<>();
        List<PlaybackMediaItem> items = new ArrayList<>();

        // Counts every input, null or not, so error messages name the position in the caller's
        // collection.
        int videoIndex = 0;
        for (Video video : videos) {
            String errorMessageText = "";
            Map<String, Object> errorProperties = new HashMap<>();

            if (video == null) {
                if (videos.size() > 1) {
                    errorMessageText = "The Video object in the list with index: " + videoIndex + " is null";
                } else {
                    errorMessageText = "The Video object is null";
                }

                errorProperties.put("error", new NullPointerException());
                errorProperties.put("errorMessage", errorMessageText);
                eventEmitter.emitNow("error", errorProperties);
            } else {
                try {
                    VideoUtil.checkDolbyAtmosSources(video);

                    Source source = sourceController.selectSource(video);
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("video", video);
                    properties.put("source", source);
                    eventEmitter.emitNow("didSelectSource", properties);
                    eventEmitter.emitNow("setSource", properties);

                    PlaybackMediaItem mediaItem = mediaItemFactory
                            .setAllowHlsChunklessPreparation(allowHlsChunklessPreparation)
                            .setUseDrmSessionsForClearContent(useDrmSessionsForClearContent)
                            .build(video, source);

                    mediaSources.add(mediaItem.mediaSource);
                    items.add(mediaItem);
                } catch (Exception e) {
                    // A missing source gets its own sourceNotFound event, in addition to the
                    // generic error emitted below.
                    if (e instanceof NoSourceFoundException) {
                        errorMessageText = "No usable Source could be found for Video: %s";
                        errorProperties.put("error", e);
                        errorProperties.put("errorMessage", String.format(errorMessageText, video.getId()));
                        eventEmitter.emitNow("sourceNotFound", errorProperties);
                    } else {
                        errorMessageText = "An unexpected error occurred for Video: %s";
                        errorProperties.put("error", e);
                        errorProperties.put("errorMessage", String.format(errorMessageText, video.getId()));
                    }

                    Log.e(TAG, String.format(errorMessageText, video));
                    eventEmitter.emitNow("error", errorProperties);
                }
            }
            videoIndex++;
        }

        if (items.size() > 0) {
            // The index refers to the lists before this batch and must lie within 0..size, or
            // addAll throws.
            mediaItems.addAll(fromIndex, items);
            // Only videos whose item was built join the playlist, so the playlist, mediaItems and
            // the player's items keep the same indices. Null videos and failed ones are left out.
            for (int i = 0; i < items.size(); i++) {
                playlist.add(fromIndex + i, items.get(i).video);
            }
        }

        // Emitted even when no video could be added.
        emitDidChangeList();

        // The player is touched only on the main thread. The caller waits here until that work has
        // finished, so it sees the updated index.
        awaitOnUi(() -> {
            if (exoPlayer == null) {
                exoPlayer = createExoPlayer();
            }
            // An empty batch adds no sources, but the player is still prepared.
            exoPlayer.addMediaSources(fromIndex, mediaSources);
            // Items added before the current one move it down without a transition.
            currentIndex = exoPlayer.getCurrentMediaItemIndex();
            if (wasAtBeginning) {
                exoPlayer.seekToDefaultPosition();
            }
            // prepare is called after every addition, and prepared records that it happened.
            exoPlayer.prepare();
            prepared.set(true);

            for (Listener listener : listeners) {
                listener.onConfigureSurface();
            }
        });

        // This runs after the player work, so the current index is the player's.
        currentVideo = getCurrentVideo();
        currentSource = getCurrentSource();
    }

    // The pair emitted here is what the didSetAnalyticsBaseParams handler checks for.
    private void emitAddAnalyticsBaseParams() {
        HashMap<String, String> newParams = new HashMap<>();
        newParams.put(FEATURE, EXOPLAYER_ON);

        Map<String, Object> properties = new HashMap<>();
        properties.put("baseParams", newParams);
        eventEmitter.emit("addAnalyticsBaseParams", properties);
    }

    // Emits an error event with the message and the cached current video and source.
    public void emitErrorEvent(String message) {
        Log.e(TAG, message);

        Map<String, Object> errorProperties = new HashMap<>();
        errorProperties.put("errorMessage", message);
        errorProperties.put("video", currentVideo);
        errorProperties.put("source", currentSource);

        eventEmitter.emit("error", errorProperties);
    }

    // The message and the exception are each added only when non-null. Video and source are always
    // present, possibly as null.
    public void emitErrorEvent(String message, Exception e) {
        Log.e(TAG, message, e);

        Map<String, Object> errorProperties = new HashMap<>();
        errorProperties.put("video", currentVideo);
        errorProperties.put("source", currentSource);
        if (message != null) {
            errorProperties.put("errorMessage", message);
        }
        if (e != null) {
            errorProperties.put("error", e);
        }

        eventEmitter.emit("error", errorProperties);
    }

    // Moves to another event bus: the emitter is wrapped again, analytics is copied onto it, the
    // source controller is rebuilt, and all handlers are registered again on the new emitter.
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public ExoMediaPlayback setEventEmitter(EventEmitter eventEmitter) {
        super.eventEmitter = eventEmitter;
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, getClass());
        analytics = Analytics.copy(analytics, eventEmitter, context);

        sourceController = DefaultSourceSelectionController.createWithSourceSelector(eventEmitter, new ExoPlayerSourceSelector());

        initializeListeners();

        // Just in case we got this EventListener after playing audio only content
        if (isPlayingAudioOnly()) {
            Video video = this.currentVideo;
            if (video != null) {
                emitSetVideoStill(video);
            }
        }

        return this;
    }

    // Handles play. It needs a current video and source, and takes the position from the event,
    // preferring the long property over the int one, or else the last playhead. If the player was
    // destroyed it is recreated, and then play runs.
    private class ExoPlayerOnPlayListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            Log.v(TAG, "ExoPlayerOnPlayListener:");

            // Do nothing if we haven't configured a source.
            if (currentVideo == null || currentSource == null) {
                Log.e(TAG, "No media has been added.");
                return;
            }

            // The next poller report after this play is emitted as didPlay.
            hasPlaybackStarted = false;

            // Determine where to play from (so we don't seek the player when not necessary).
            long seekToPosition;
            if (e.properties.containsKey("playheadPositionLong") || e.properties.containsKey("playheadPosition")) {
                seekToPosition = e.properties.containsKey("playheadPositionLong") ? e.getLongProperty("playheadPositionLong") : e.getIntegerProperty("playheadPosition");
            } else {
                seekToPosition = playheadPosition;
            }

            // Check if the ExoPlayer instance has been released.
            if (exoPlayer == null) {
                Log.w(TAG, "Received play event and ExoPlayer is null, recreating ExoPlayer");
                // Create an ExoPlayer instance.
                exoPlayer = createExoPlayer();
                // A new player has no items, so the playlist is rebuilt into it at the current
                // index and the last playhead.
                reloadMediaItems();
            }

            // Play the video from the position inherent to the event (if any).
            play(seekToPosition);
        }
    }

    /**
     * Gives a recreated player the playlist again. Media sources cannot move from a released
     * player to a new one, so every item is built again from its video and source.
     */
    private void reloadMediaItems() {
        PlaybackMediaItem.Factory mediaItemFactory = new PlaybackMediaItem.Factory(this)
                .setAllowHlsChunklessPreparation(allowHlsChunklessPreparation)
                .setUseDrmSessionsForClearContent(useDrmSessionsForClearContent);
        List<MediaSource> mediaSources = new ArrayList<>();
        // Each item is replaced in place, so indices stay the same.
        for (int i = 0; i < mediaItems.size(); i++) {
            PlaybackMediaItem mediaItem = mediaItemFactory.build(mediaItems.get(i).video, mediaItems.get(i).source);
            mediaItems.set(i, mediaItem);
            mediaSources.add(mediaItem.mediaSource);
        }
        if (!mediaSources.isEmpty()) {
            // Starts at the saved current index, or 0 if it is unset, and at playheadPosition,
            // which destroyPlayer stored before releasing.
            exoPlayer.setMediaSources(mediaSources, Math.max(currentIndex, 0), playheadPosition);
            exoPlayer.prepare();
        }
    }

    // Handles seekTo. It reads the target, preferring the long property, and ignores -1 and
    // requests that arrive without a player. It seeks at once when the duration is known (the
    // window maximum for live); while buffering without a duration, a one-shot listener waits for
    // STATE_READY and then seeks.
    private class ExoPlayerOnSeekListener implements EventListener {

        @Override
        @Default
        public void processEvent(final Event e) {
            Log.v(TAG, "ExoPlayerOnSeekListener");
            if (!e.properties.containsKey("seekPositionLong")
                    && !e.properties.containsKey("seekPosition")) {
                Log.e(TAG, "Seek event must pass the seekPositionLong property.");
                return;
            }

            long seekTargetPosition = e.properties.containsKey("seekPositionLong") ? e.getLongProperty("seekPositionLong") : e.getIntegerProperty("seekPosition");

            if (exoPlayer == null || seekTargetPosition == -1) {
                return;
            }

            // A seek that carries a Video is tracked as in progress until didSeekTo or
            // didSetVideo.
            isSeekInProgress = e.getProperty("video") instanceof Video;

            // While buffering without a known duration, wait until the player is ready to seek
            long examinedDuration = isLive() ? maxPosition : getDuration();
            if (examinedDuration != -1) {
                seekTo(seekTargetPosition);
            } else if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == Player.STATE_READY) {
                            // The listener removes itself first, so it fires only once.
                            exoPlayer.removeListener(this);
                            seekTo(seekTargetPosition);
                        }
                    }
                });
            } else {
                Log.w(TAG, "The player has no media source for seeking");
            }
        }
    }

    // Ignored while there is no player.
    private class ExoPlayerOnPauseListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            Log.v(TAG, "ExoPlayerOnPauseListener");
            if (exoPlayer != null) {
                pause();
            }
        }
    }

    // Pauses the player, stops progress reports and emits didStop with the current position.
    // Nothing is emitted without a player.
    private class ExoPlayerOnStopListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            Log.v(TAG, "ExoPlayerOnStopListener:");
            // Pause the media progress updater.
            if (exoPlayer != null) {
                exoPlayer.pause();
                stopUpdater();
            }

            // Emit a didStop event.
            if (exoPlayer != null) {
                Map<String, Object> stopProperties = new HashMap<String, Object>();
                stopProperties.put("playheadPosition",
                        NumberUtil.safeLongToInt(exoPlayer.getCurrentPosition()));
                stopProperties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
                stopProperties.put("video", currentVideo);
                eventEmitter.emit("didStop", stopProperties);
            }
        }
    }

    // Detaches the player callbacks, so state changes during the interruption produce no events.
    // It then pauses, stops progress, hides the render view and emits didInterruptContent.
    private class ExoPlayerOnWillInterruptContentListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            if (exoPlayer != null) {
                exoPlayer.removeListener(exoplayerEventListener);
                exoPlayer.setPlayWhenReady(false);
                isPlaying = false;
                stopUpdater();
            }
            for (Listener listener : listeners) {
                listener.onHideRenderView();
            }
            eventEmitter.emit("didInterruptContent");
        }
    }

    // Shows the view and re-attaches the callbacks. The event carried as original, if any, is
    // emitted again before didResumeContent.
    private class ExoPlayerOnWillResumeContentListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            Log.v(TAG, "ExoPlayerOnWillResumeContentListener");
            for (Listener listener : listeners) {
                listener.onShowRenderView();
            }
            if (exoPlayer != null) {
                exoPlayer.addListener(exoplayerEventListener);
            }
            Event event = (Event) e.properties.get("original");
            if (event != null) {
                eventEmitter.emit(event.getType(), event.properties);
            }
            eventEmitter.emit("didResumeContent");
        }
    }

    // An out-of-range volume is only logged; the value is still passed to the player.
    private class ExoPlayerOnSetVolumeListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            Log.v(TAG, "ExoPlayerOnSetVolumeListener:");
            float volume = (Float) e.properties.get("volume");
            if (volume < 0.0f || volume > 1.0f) {
                Log.e(TAG, "The volume setting is out of the legal range. (0.0f-1.0f)");
            }
            exoPlayer.setVolume(volume);
        }
    }

    // Stores the chosen track on the video, reapplies the bitrate cap, and asks the helper to
    // select the track.
    private class OnSelectAudioTrackListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            String selectedAudioTrack = (String) e.properties.get("track");
            Video video = currentVideo;

            if (video != null) {
                video.getProperties().put("selectedAudioTrack", selectedAudioTrack);
            }

            Log.d(TAG, "OnSelectAudioListener: track: " + selectedAudioTrack);
            updateTrackSelectorPeakBitrate();

            if (null != trackSelectorHelper && selectedAudioTrack != null) {
                trackSelectorHelper.selectAudio(selectedAudioTrack);
            }
        }
    }

    // Requires a caption format and a Uri. Captions in the manifest, the analog placeholder
    // Uri.EMPTY, and media3 cue types are rendered by the player's text track, which is enabled
    // and selected; any other URI is a sideloaded file, for which the text track is disabled. The
    // chosen locale and label are stored on the video.
    private class OnSelectClosedCaptionTrackListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {

            Object captionFormatObject = e.properties.get("captionFormat");
            Object captionUri = e.properties.get("captionUri");

            Video video = currentVideo;

            if (captionFormatObject instanceof BrightcoveCaptionFormat && captionUri instanceof Uri && trackSelectorHelper != null) {

                BrightcoveCaptionFormat captionFormat = (BrightcoveCaptionFormat) captionFormatObject;
                if (captionUri.toString().startsWith("brightcove://in-manifest") || captionUri.toString().equals(Uri.EMPTY.toString()) || CaptionType.X_MEDIA3_CUES.toString().equals(captionFormat.type())) {
                    // Captions rendered by the player's text track
                    trackSelectorHelper.enableTrack(C.TRACK_TYPE_TEXT);
                    trackSelectorHelper.selectCaption(captionFormat);
                } else {
                    // Sideloaded captions, the player's text track is not used
                    trackSelectorHelper.disableTrack(C.TRACK_TYPE_TEXT);
                }

                if (video != null) {
                    // Lower-cased using the rules of the default locale.
                    String language = captionFormat.language().toLowerCase();
                    video.getProperties().put("selectedTextTrackLocale", language);
                    String label = buildLanguageLabelFromLanguageCode(video, captionFormat, language);
                    video.getProperties().put("selectedTextTrackLabel", label);

                    Log.d(TAG, "OnSelectClosedCaptionTrackListener: language: " + video.getProperties().get("selectedTextTrackLocale"));
                    Log.d(TAG, "OnSelectClosedCaptionTrackListener: label: " + video.getProperties().get("selectedTextTrackLabel"));
                }
            }
        }
    }

    // A 360 frame that arrives before the player was prepared triggers prepare.
    private class OnFrameAvailableListener implements EventListener {

        @Override
        @Default
        public void processEvent(Event e) {
            if (!prepared.get()) {
                exoPlayer.prepare();
            }
        }
    }

    // Returns an empty string for a missing or undetermined language, so callers can test with
    // isEmpty.
    private static String buildLanguageString(Format format) {
        return TextUtils.isEmpty(format.language) || C.LANGUAGE_UNDETERMINED.equals(format.language) ? "" : format.language;
    }

    /**
     * Build the label to display for a caption language of the Video
     *
     * @param video    The Current Video
     * @param format   The caption format
     * @param language The caption language code
     * @return Label for the caption language
     */
    private static String buildLanguageLabelFromLanguageCode(Video video, BrightcoveCaptionFormat format, String language) {
        String label;
        Map<String, String> map = (Map<String, String>) video.getProperties().get("textLanguages");

        // A label equal to the language code does not count as a label. For example, label "en"
        // with language "en" falls through to the lookups below.
        if (!TextUtils.isEmpty(format.label()) && !format.label().equals(format.language())) {
            label = format.label();
        } else if (map != null && map.containsKey(language)) {
            label = map.get(language);
        } else {
            // Last comes the platform's display name for the code, in the default locale.
            label = (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Locale.forLanguageTag(language).getDisplayLanguage() : new Locale(language).getDisplayLanguage();
        }

        return label;
    }

    public void openCurrentVideoSource() {
    }

    public void openVideo(@NonNull Video video, @Nullable Source source) {
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    // Refreshes playheadPosition from the player and builds the state map, converting to a
    // live-relative position for live items.
    private Map<String, Object> getPlayStateProperties() {
        playheadPosition = exoPlayer.getCurrentPosition();
        boolean isLive = isLive();
        long updatedPlayHeadPosition = isLive ? getRelativeLivePlayheadPosition(playheadPosition) : playheadPosition;
        return getPlayStateProperties(isLive, updatedPlayHeadPosition);
    }

    // Positions are given both as int, through safeLongToInt, and as long. Live items also carry
    // the window range, and forwardBufferSeconds is the buffered position in whole seconds.
    private Map<String, Object> getPlayStateProperties(boolean isLive, long updatedPlayHeadPosition) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("video", currentVideo);
        eventProperties.put("source", currentSource);

        eventProperties.put("playheadPosition", NumberUtil.safeLongToInt(updatedPlayHeadPosition));
        eventProperties.put("playheadPositionLong", updatedPlayHeadPosition);

        eventProperties.put("progressBarPlayheadPosition",
                NumberUtil.safeLongToInt(updatedPlayHeadPosition));
        eventProperties.put("progressBarPlayheadPositionLong", updatedPlayHeadPosition);

        eventProperties.put("duration", getDuration());
        eventProperties.put("durationLong", getDuration());

        if (isLive) {
            eventProperties.put("minPosition", NumberUtil.safeLongToInt(minPosition));
            eventProperties.put("minPositionLong", minPosition);
            eventProperties.put("maxPosition", NumberUtil.safeLongToInt(maxPosition));
            eventProperties.put("maxPositionLong", maxPosition);
        }

        eventProperties.put("forwardBufferSeconds", exoPlayer.getBufferedPosition() / 1000);

        return eventProperties;
    }

    // Sends the playlist itself, not a copy.
    private void emitDidChangeList() {
        Map<String, Object> videoListProperties = new HashMap<>();
        videoListProperties.put("list", playlist);
        eventEmitter.emit("didChangeList", videoListProperties);
    }

    // The poster URI is added only if the video has one; the event is emitted even without
    // video_still.
    private void emitSetVideoStill(Video video) {
        Map<String, Object> setVideoStillProperties = new HashMap<String, Object>();
        URI uri = video.getPosterImage();
        if (uri != null) {
            setVideoStillProperties.put("video_still", uri);
        }
        eventEmitter.emit("setVideoStill", setVideoStillProperties);
    }

    // Removing first keeps a single poller chain. Posting without it would start a second chain
    // and double the events.
    protected void startUpdater() {
        stopUpdater();
        progressHandler.post(playerStatePoller);
    }

    // Runs on the main looper and reschedules itself. A run reports only while the player is
    // playing and ready with a non-negative position; the first report is didPlay and later ones
    // are progress.
    private final Runnable playerStatePoller = new Runnable() {
        @Override
        public void run() {
            boolean shouldSleepLong = false;

            if (isPlaying && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {

                // Emit a progress or didPlay event.
                playheadPosition = exoPlayer.getCurrentPosition();
                boolean isLive = isLive();
                long updatedPlayheadPosition = isLive ? getRelativeLivePlayheadPosition(playheadPosition) : playheadPosition;

                // A negative position skips the report, and the poller retries after the short
                // interval.
                if (updatedPlayheadPosition >= 0) {
                    Map<String, Object> playStateProperties = getPlayStateProperties(isLive, updatedPlayheadPosition);
                    if (hasPlaybackStarted) {
                        eventEmitter.emit("progress", playStateProperties);
                    } else {
                        // The first report after starting playback is emitted as didPlay
                        eventEmitter.emit("didPlay", playStateProperties);
                        hasPlaybackStarted = true;
                        // Removes any pending copies of this runnable; the post at the end of the
                        // run schedules the next one, so progress reports follow.
                        stopUpdater();
                    }

                    shouldSleepLong = true;
                }
            }

            // With progressInterval 500, runs come every 50 ms until the first report, then every
            // 500 ms.
            progressHandler.postDelayed(this, shouldSleepLong ? progressInterval : PLAY_EVENT_POLL_INTERVAL);
        }
    };

    protected void stopUpdater() {
        if (progressHandler != null) {
            Log.v(TAG, "stopUpdater: " + progressHandler);
            progressHandler.removeCallbacks(playerStatePoller);
        }
    }

    // Requires a live item that the player reports as seekable and a window default position over
    // 36 s, as last computed by updateLiveWindowRange.
    public boolean hasDvr() {
        return isLive() && exoPlayer.isCurrentMediaItemSeekable() && isSeekable;
    }

    @Override
    public boolean isLive() {
        return exoPlayer != null && exoPlayer.isCurrentMediaItemLive();
    }

    // True when the last playhead, made live-relative, is less than one second behind the live
    // edge. For example, relative 59 500 against an edge of 60 000 gives -500, which is greater
    // than -1000.
    public boolean isInLiveEdge() {
        long maxSeekLiveEvent = -1000;
        long liveEdge = getLiveEdge();
        return isLive() && (getRelativeLivePlayheadPosition(playheadPosition) - liveEdge) > maxSeekLiveEvent;
    }

    // Returns C.TIME_UNSET without a player. Live positions are relative to the stream start.
    public long getCurrentPosition() {
        long position = C.TIME_UNSET;
        if (exoPlayer != null) {
            position = exoPlayer.getCurrentPosition();
            if (isLive()) {
                position = getRelativeLivePlayheadPosition(position);
            }
        }
        return position;
    }

    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    public float getVolume() {
        return exoPlayer.getVolume();
    }

    /**
     * Returns the exoPlayer object
     *
     * @return the exoPlayer object
     */
    @Override
    public ExoPlayer getPlayer() {
        return exoPlayer;
    }

    /**
     * @return The live edge in milliseconds.
     */
    public long getLiveEdge() {
        updateLiveWindowRange();
        return maxPosition;
    }

    /**
     * Return the ExoPlayer playback state if the player is not null or -1 otherwise.
     *
     * @return playback state
     */
    public int getPlayerState() {
        return exoPlayer != null ? exoPlayer.getPlaybackState() : -1;
    }

    /**
     * Sets an instance of [InfoListener] on the [ExoMediaPlayback]
     *
     * @param debugListener the instance of the [InfoListener]
     */
    public void setDebugListener(ExoPlayerVideoDisplayComponent.InfoListener debugListener) {
        this.debugListener = debugListener;
    }

    public void setCaptionListener(ExoPlayerVideoDisplayComponent.CaptionListener captionListener) {
        this.captionListener = captionListener;
    }

    public void setInternalErrorListener(ExoPlayerVideoDisplayComponent.InternalErrorListener internalErrorListener) {
        this.internalErrorListener = internalErrorListener;
    }

    public boolean isSourceSet() {
        return playlist.size() > 0;
    }

    // Sets only the cached video and source used in event properties; the playlist and the player
    // are unchanged.
    public void setVideoSource(@Nullable Video video, @Nullable Source source) {
        currentVideo = video;
        currentSource = source;
    }

    // Accepts 50..500 ms inclusive. For example, 250 is taken, while 40 and 600 throw
    // IllegalArgumentException.
    public void setProgressInterval(int progressIntervalMillis) {
        if (progressIntervalMillis > 500) {
            throw new IllegalArgumentException("The PROGRESS event needs to be emitted at least every 500 milliseconds. Please call setProgressInterval with a number less than or equal to 500.");
        }
        if (progressIntervalMillis < 50) {
            throw new IllegalArgumentException("Emitting the PROGRESS event more rapidly than every 50 milliseconds is detrimental to performance. Please call setProgressInterval with a number greater than 50.");
        }
        progressInterval = progressIntervalMillis;
    }

    // Read from mediaItems at currentIndex, not from the cached field. Null if the index is unset
    // or out of range.
    @Override
    @Nullable
    public Video getCurrentVideo() {
        int index = getCurrentIndex();
        if (index >= 0 && index < mediaItems.size()) {
            return mediaItems.get(index).video;
        }
        return null;
    }

    // Like getCurrentVideo, but returns the item's source.
    @Nullable
    public Source getCurrentSource() {
        int index = getCurrentIndex();
        if (index >= 0 && index < mediaItems.size()) {
            return mediaItems.get(index).source;
        }
        return null;
    }

    // Playing with an audio format but no video format.
    public boolean isPlayingAudioOnly() {
        return exoPlayer != null && exoPlayer.isPlaying()
                && exoPlayer.getVideoFormat() == null && exoPlayer.getAudioFormat() != null;
    }

    // Negative content positions are clamped to 0.
    private void updateResumePosition() {
        resumeWindow = exoPlayer.getCurrentMediaItemIndex();
        resumePosition = Math.max(0, exoPlayer.getContentPosition());
    }

    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Get the Analytics instance.
     *
     * @return The Analytics instance
     */
    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Returns whether the current video uses a 360 projection format.
     */
    public boolean isCurrentVideo360Mode() {
        Video video = getCurrentVideo();
        return video != null &&
                video.getProjectionFormat() != Video.ProjectionFormat.NORMAL;
    }

    public void setMediaStore(MediaStore mediaStore) {
        this.mediaStore = mediaStore;
    }

    public MediaStore getMediaStore() {
        return mediaStore;
    }

    public static PlaybackNotification getPlaybackNotification() {
        return notification;
    }

    /**
     * Sets PlaybackNotification object to control global notification for all video player instances
     *
     * @param playbackNotification Object to draw playback notification & hide.
     */
    public void setPlaybackNotification(PlaybackNotification playbackNotification) {
        // Null is accepted and clears the shared notification for every instance.
        if (playbackNotification == null) {
            Log.w(TAG, "The Notification object being passed is null");
        }
        notification = playbackNotification;
    }

    public PlaybackNotification getNotification() {
        return notification;
    }

    // Needs a notification set first; otherwise the config is dropped with a warning.
    public void setNotificationConfig(PlaybackNotificationConfig config) {
        if (notification == null) {
            Log.w(TAG, "The Notification was not set before assigning a PlaybackNotificationConfig");
            return;
        }

        notification.setConfig(config);
    }

    static {
        // Loaded once, when the class loads. A missing bundle leaves resourceBundle null.
        try {
            resourceBundle = ResourceBundle.getBundle("BrightcoveExoPlayerMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs on didPlay and on each play action. Analytics is told the playback is foregrounded only
    // when a notification exists and show() returns true; otherwise a visible notification is
    // cancelled.
    private void maybeUpdatePlaybackNotification() {
        if (notification != null) {
            // The shared notification shows the playback that plays.
            notification.setPlayback(this);
        }
        if (notification == null || !notification.show()) {
            if (notification != null && notification.isVisible()) {
                notification.cancel();
            }
            analytics.setIsPlaybackForegrounded(false);
        } else {
            analytics.setIsPlaybackForegrounded(true);
        }
    }

    // Used only by players built later; an existing player keeps its renderers.
    public void setDefaultRenderersFactory(@NonNull DefaultRenderersFactory defaultRenderersFactory) {
        this.defaultRenderersFactory = defaultRenderersFactory;
    }

    @Nullable
    public DefaultRenderersFactory getDefaultRenderersFactory() {
        return defaultRenderersFactory;
    }

    // Wires the emitter, analytics, source controller and event handlers, uses the HEVC-inclusive
    // override from Lollipop on, and builds the bandwidth meter and the HTTP factory. No player is
    // created here; the first added video does that.
    public ExoMediaPlayback(Context context, EventEmitter eventEmitter) {
        super(eventEmitter, ExoMediaPlayback.class);
        this.eventEmitter = RegisteringEventEmitter.build(super.getEventEmitter(), getClass());
        this.context = context.getApplicationContext();
        this.analytics = new Analytics(eventEmitter, this.context);
        this.sourceController = DefaultSourceSelectionController.createWithSourceSelector(eventEmitter, new ExoPlayerSourceSelector());
        initializeListeners();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            videoTrackSelectionOverrideCreator = TrackSelectionOverrideCreator.EMPTY;
        } else {
            videoTrackSelectionOverrideCreator = InclusiveHEVCVideoTrackSelectionOverride.create(this.context);
        }

        allowHlsChunklessPreparation = true;
        // Bound to the calling thread's looper, while progressHandler is bound to the main looper.
        mainHandler = new Handler();
        progressHandler = new Handler(Looper.getMainLooper());

        loadControlConfig = new LoadControlConfig.Builder().build();
        playerBandwidthMeter = new PlayerBandwidthMeter(this.context, mainHandler, bandwidthMeterEventListener);
        httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(com.brightcove.player.C.HTTP_USER_AGENT)
                .setTransferListener(playerBandwidthMeter);

        // Installs a process-wide cookie manager that accepts all cookies, but only if none is
        // installed, so a handler the app set is kept.
        if (null == CookieHandler.getDefault()) {
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
    }

    // Releases the player and cancels the shared notification when the app's task is removed.
    public void onTaskRemoved(Intent rootIntent) {
        destroyPlayer();
        if (notification != null) {
            notification.cancel();
        }
    }

    public void useBumper(boolean useBumper) {
        this.useBumper = useBumper;
    }

    public boolean didBumperPlay() {
        return bumperPlayed;
    }

    public void bumperPlayed(boolean bumperPlayed) {
        this.bumperPlayed = bumperPlayed;
    }

    // On the main thread: stops progress, saves the playhead and resume position, tells the
    // listeners, cancels the notification, and releases the player and the session. Seek,
    // live-start and prepared state are reset, so a recreated player starts fresh while
    // reloadMediaItems can still resume at playheadPosition.
    @SuppressLint("VisibleForTests")
    public void destroyPlayer() {
        Log.v(TAG, "destroyPlayer: exoPlayer = " + exoPlayer);
        awaitOnUi(() -> {
            if (exoPlayer != null) {
                stopUpdater();
                playheadPosition = exoPlayer.getCurrentPosition();
                updateResumePosition();
                for (Listener listener : listeners) {
                    listener.onPlayerReleased();
                }
                // The helper is tied to the released player; createExoPlayer builds a new one.
                trackSelectorHelper = null;
                if (notification != null) {
                    notification.cancel();
                }
                exoPlayer.release();
                exoPlayer = null;
                mediaSession.release();
                mediaSession = null;
                fromSeekPosition = -1;
                liveStreamStartTime = -1;
                prepared.set(false);
            }
        });
    }

    // After a cast session ends, the audio tracks are offered again and the listeners get the
    // current video size.
    private void handleResumeFromCasting(Event event) {
        hasEmittedAudioTracks = false;
        maybeEmitAvailableAudioTracks();
        if (exoPlayer != null) {
            VideoSize videoSize = exoPlayer.getVideoSize();
            for (Listener listener : listeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height);
            }
        }
    }

    // Seeks first if needed, and moves a live stream that is not playing and has a negative
    // position to the live edge. It then sets playWhenReady and runs the play action, which starts
    // the poller and updates the notification.
    public void play(long position) {
        // While a seek is pending, its target wins and the requested position is not applied.
        if (fromSeekPosition == -1) {
            // Only seek when the requested position is far enough from the current one
            if (position >= 0 && Math.abs(position - playheadPosition) > ON_PLAY_SEEK_THRESHOLD) {
                seekTo(position);
            }
        } else {
            Log.v(TAG, "play: fromSeekPosition = " + fromSeekPosition);
        }

        // The duration and live window are refreshed before the live edge is read.
        if (isLive() && !isPlaying) {
            long currentLivePosition = exoPlayer.getCurrentPosition();
            if (currentLivePosition < 0) {
                emitDurationChanged();
                seekTo(getLiveEdge());
            }
        }

        exoPlayer.setPlayWhenReady(true);
        onHandlePlayPauseAction(ACTION_PLAY);
    }

    // Emits didPause through the pause action.
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
        onHandlePlayPauseAction(ACTION_PAUSE);
    }

    // Shared by play, pause and outside callers. Play marks the player as playing, restarts the
    // poller and updates the notification; pause clears the started flag, so the next play emits
    // didPlay again, then stops the poller and emits didPause with the position.
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void onHandlePlayPauseAction(int state) {
        switch (state) {
            case ACTION_PLAY:
                isPlaying = true;
                startUpdater();
                maybeUpdatePlaybackNotification();
                break;

            case ACTION_PAUSE:
                hasPlaybackStarted = false;
                isPlaying = false;
                stopUpdater();

                Map<String, Object> didPauseProperties = new HashMap<>();
                didPauseProperties.put("playheadPosition", NumberUtil.safeLongToInt(exoPlayer.getCurrentPosition()));
                didPauseProperties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
                didPauseProperties.put("video", currentVideo);
                eventEmitter.emit("didPause", didPauseProperties);
                break;

            default:
                break;
        }
    }

    // Valid targets are non-negative and, for on-demand content, at most the duration. Live
    // targets are clamped to maxPosition and converted from live-relative to player time; with 30
    // 000 elapsed, a target of 45 000 seeks the player to 15 000. isPlaying is kept as it was
    // before the player call.
    private void seekTo(long position) {
        if (position >= 0 && (isLive() || position <= getDuration())) {
            // The current playhead becomes the seek origin and marks a seek as pending until
            // emitDidSeekTo.
            fromSeekPosition = playheadPosition;
            seekPosition = position;
            // A tracked seek to where the playhead already is completes at once, without touching
            // the player.
            if (isSeekInProgress && fromSeekPosition == seekPosition) {
                emitDidSeekTo();
            } else {
                // Position 0 on live is passed without conversion.
                long realPosition = position > 0 && isLive()
                        ? getRealLivePlayheadPosition(Math.min(position, maxPosition))
                        : position;
                if (exoPlayer != null) {
                    boolean wasPlaying = isPlaying;
                    exoPlayer.seekTo(realPosition);
                    isPlaying = wasPlaying;
                    seekPosition = realPosition;
                    emitDidSeekTo();
                }
            }
            return;
        }

        // While the duration is unknown, one retry is scheduled after 500 ms. It is dropped if the
        // duration is still unknown then or the player is gone.
        if (exoPlayer != null && exoPlayer.getDuration() == C.TIME_UNSET) {
            // The duration is not known yet, retry once after a short delay
            mainHandler.postDelayed(() -> {
                if (exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET) {
                    seekTo(position);
                }
            }, 500);
            return;
        }

        // Anything else reaches here: a negative target, one past the end, or an on-demand check
        // without a player.
        Log.v(TAG, "Position cannot be negative nor bigger than the video duration when seeking");
        eventEmitter.emit("seekToIncorrectTargetValue");
    }

    // Same range check as the one-argument form, but seeks within a given item, with no live
    // conversion, no retry and no didSeekTo.
    private void seekTo(int windowIndex, long position) {
        if (position >= 0 && (isLive() || position <= getDuration())) {
            exoPlayer.seekTo(windowIndex, position);
            return;
        }

        Log.v(TAG, "Position cannot be negative nor bigger than the video duration when seeking");
        eventEmitter.emit("seekToIncorrectTargetValue");
    }

    // Turns player changes into events, acting only when playWhenReady or the playback state
    // differs from the previous call. previousState remembers the last handled state, so READY
    // after BUFFERING emits bufferingCompleted, while a playWhenReady change during READY becomes
    // pause() or play().
    private void reportPlayerState() {
        if (exoPlayer == null) {
            return;
        }
        boolean playWhenReady = exoPlayer.getPlayWhenReady();
        int playbackState = getPlayerState();

        if (previousPlayWhenReady != playWhenReady || previousPlaybackState != playbackState) {

            switch (playbackState) {
                case Player.STATE_IDLE:
                    previousState = playbackState;
                    break;

                case Player.STATE_BUFFERING:
                    previousState = playbackState;

                    HashMap<String, Object> bufferingStartedProperties = new HashMap<>();
                    bufferingStartedProperties.put("video", currentVideo);
                    eventEmitter.emit("bufferingStarted", bufferingStartedProperties);

                    break;

                case Player.STATE_READY:
                    playheadPosition = exoPlayer.getCurrentPosition();
                    // A playWhenReady change while staying ready is mirrored into pause or play,
                    // so the events and the poller follow it.
                    if (previousState == Player.STATE_READY && !playWhenReady) {
                        pause();
                    } else if (previousState == Player.STATE_READY) {
                        play(playheadPosition);
                    } else if (previousState == Player.STATE_BUFFERING) {
                        HashMap<String, Object> bufferingCompletedProperties = new HashMap<>();
                        bufferingCompletedProperties.put("video", currentVideo);
                        eventEmitter.emit("bufferingCompleted", bufferingCompletedProperties);
                    }

                    // READY is where tracks are known, so audio tracks and the video override are
                    // tried here; each acts once per item.
                    maybeEmitAvailableAudioTracks();
                    maybeApplyVideoSelectionOverride();

                    previousState = playbackState;
                    break;

                case Player.STATE_ENDED:
                    // Completion needs playWhenReady and an end that was not caused by removing an
                    // item.
                    if (playWhenReady && lastMediaChangeReason != Player.DISCONTINUITY_REASON_REMOVE) {
                        onPlaybackComplete();
                    }
                    previousState = playbackState;
                    break;

                default:
                    break;

            }
        }

        // Stored on every call, including calls that changed nothing.
        previousPlayWhenReady = playWhenReady;
        previousPlaybackState = playbackState;
    }

    // Emits completed with the final position and duration, then rewinds to 0 and pauses, which
    // emits didSeekTo and didPause. bumperPlayed is cleared.
    private void onPlaybackComplete() {
        bumperPlayed = false;
        long playheadPosition = exoPlayer.getCurrentPosition();
        long duration = getDuration();

        HashMap<String, Object> endedProperties = new HashMap<>();
        endedProperties.put("playheadPosition", NumberUtil.safeLongToInt(playheadPosition));
        endedProperties.put("playheadPositionLong", playheadPosition);
        endedProperties.put("video", currentVideo);
        endedProperties.put("duration", NumberUtil.safeLongToInt(duration));
        endedProperties.put("durationLong", duration);
        eventEmitter.emit("completed", endedProperties);

        if (exoPlayer != null) {
            // The seek's origin is taken from playheadPosition, so it is reported as 0.
            this.playheadPosition = 0;
            seekTo(0L);
            pause();
        }
    }

    // Reports the player's current position, the target and the origin. Clearing fromSeekPosition
    // afterwards ends the pending seek.
    private void emitDidSeekTo() {
        HashMap<String, Object> didSeekToProperties = new HashMap<>();
        didSeekToProperties.put("video", currentVideo);
        didSeekToProperties.put("source", currentSource);
        didSeekToProperties.put("playheadPosition", NumberUtil.safeLongToInt(exoPlayer.getCurrentPosition()));
        didSeekToProperties.put("playheadPositionLong", exoPlayer.getCurrentPosition());
        didSeekToProperties.put("seekPosition", seekPosition);
        didSeekToProperties.put("seekPositionLong", seekPosition);
        didSeekToProperties.put("fromSeekPosition", fromSeekPosition);
        didSeekToProperties.put("fromSeekPositionLong", fromSeekPosition);
        if (isLive()) {
            didSeekToProperties.put("maxPosition", maxPosition);
            didSeekToProperties.put("maxPositionLong", maxPosition);
        }
        eventEmitter.emit("didSeekTo", didSeekToProperties);
        fromSeekPosition = -1;
    }

    // Returns -1 for live items or without a player. For on-demand content it is the player's
    // duration, or maxPosition when the player has none, which is -1 after a reset.
    public long getDuration() {
        long duration = -1;
        if (!isLive() && exoPlayer != null) {
            long exoPlayerDuration = exoPlayer.getDuration();
            duration = (exoPlayerDuration >= 0) ? exoPlayerDuration : -1;

            // fall back to the live window range when the player reports no duration
            if (duration < 0) {
                duration = maxPosition;
            }
        }
        return duration;
    }

    /**
     * Exposes the playback thread's Looper.
     *
     * @return A {@link Looper} instance
     */
    public Looper getPlaybackLooper() {
        return exoPlayer.getPlaybackLooper();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    // Runs the task on the main thread and blocks the caller until it has finished. On the main
    // thread the task runs inline, which avoids waiting on itself. Called from another thread,
    // exceptions from the task are thrown on the main thread rather than to the caller.
    private void awaitOnUi(Runnable task) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(() -> {
                try {
                    task.run();
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        }
    }

    // Skipped until the player knows a duration. Sends the duration, the live-relative playhead
    // and, for live items, a freshly computed window range.
    private void emitDurationChanged() {
        if (exoPlayer == null || exoPlayer.getDuration() == C.TIME_UNSET) {
            return;
        }

        Map<String, Object> durationChangeProperties = new HashMap<>();
        durationChangeProperties.put("video", currentVideo);
        durationChangeProperties.put("source", currentSource);
        durationChangeProperties.put("duration", getDuration());
        durationChangeProperties.put("durationLong", getDuration());

        long updatedPlayHeadPosition = exoPlayer.getCurrentPosition();
        // The elapsed time stays 0 until updateLiveWindowRange has set liveStreamStartTime once.
        if (isLive()) {
            updatedPlayHeadPosition = getRelativeLivePlayheadPosition(updatedPlayHeadPosition);
        }

        durationChangeProperties.put("playheadPosition",
                NumberUtil.safeLongToInt(updatedPlayHeadPosition));
        durationChangeProperties.put("playheadPositionLong", updatedPlayHeadPosition);
        if (isLive()) {
            updateLiveWindowRange();
            durationChangeProperties.put("minPosition", NumberUtil.safeLongToInt(minPosition));
            durationChangeProperties.put("minPositionLong", minPosition);
            durationChangeProperties.put("maxPosition", NumberUtil.safeLongToInt(maxPosition));
            durationChangeProperties.put("maxPositionLong", maxPosition);
            durationChangeProperties.put("liveWindowDuration",
                    NumberUtil.safeLongToInt(liveWindowDuration));
            durationChangeProperties.put("liveWindowDurationLong", liveWindowDuration);
        }
        eventEmitter.emit("videoDurationChanged", durationChangeProperties);

    }

    /**
     * Updates the range of the live (DVR) window: its minimum and maximum positions, its duration
     * and whether it is seekable.
     */
    private void updateLiveWindowRange() {
        Timeline timeline = exoPlayer == null ? null : exoPlayer.getCurrentTimeline();
        if (!isLive() || timeline == null || timeline.isEmpty()) {
            return;
        }

        timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), windowHolder);
        timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), periodHolder);
        // The window's default position is where live playback starts, in window time.
        long maximumPlayheadPositionInLiveWindowDuration = windowHolder.getDefaultPositionMs();
        // Captured once per player; destroyPlayer resets it.
        if (liveStreamStartTime == -1) {
            liveStreamStartTime = windowHolder.windowStartTimeMs > 0 ? windowHolder.windowStartTimeMs : 0;
        }
        liveWindowDuration = windowHolder.getDurationMs();

        // Shifted by the elapsed time so positions are relative to the stream start. For example,
        // 120 000 elapsed and a default position of 50 000 give min 120 000 and max 170 000, and
        // the window is seekable since 50 000 > 36 000.
        minPosition = getLiveElapseTime();
        maxPosition = maximumPlayheadPositionInLiveWindowDuration == C.TIME_UNSET ? 0 : maximumPlayheadPositionInLiveWindowDuration + minPosition;
        isSeekable = maximumPlayheadPositionInLiveWindowDuration > MINIMUM_DVR_WINDOW_POSITION;
    }

    /**
     * Emits a sourceNotPlayable event for the current video and source with the given error.
     *
     * @param e the playback error
     */
    private void emitSourceNotPlayable(Exception e) {
        Map<String, Object> sourceNotPlayableProperties = new HashMap<>();
        sourceNotPlayableProperties.put("video", currentVideo);
        sourceNotPlayableProperties.put("source", currentSource);
        sourceNotPlayableProperties.put("error", e);
        sourceNotPlayableProperties.put("errorMessage", e.getLocalizedMessage());
        eventEmitter.emit("sourceNotPlayable", sourceNotPlayableProperties);
    }

    // Collects the first format of every track group mapped to a text renderer. The list is empty
    // before tracks are mapped or with a selector that does not map.
    private List<Format> getTextTrackFormats() {
        List<Format> formats = new ArrayList<>();

        TrackSelector trackSelector = exoPlayer.getTrackSelector();
        if (trackSelector instanceof MappingTrackSelector) {
            MappingTrackSelector mappedTrackSelector = (MappingTrackSelector) trackSelector;
            MappingTrackSelector.MappedTrackInfo trackInfo = mappedTrackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
                    if (trackInfo.getRendererType(rendererIndex) != C.TRACK_TYPE_TEXT) {
                        continue;
                    }

                    // Gather all the tracks for the renderer
                    TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        // Get an individual track
                        TrackGroup trackGroup = trackGroups.get(groupIndex);
                        // Only the first format of each group is taken, so a group with several
                        // variants counts once.
                        if (trackGroup.length > 0) {
                            formats.add(trackGroup.getFormat(0));
                        }
                    }
                }
            }
        }

        return formats;
    }

    /**
     * <p>
     * Based on this complete list of text track formats, create a list of local caption
     * sources.
     * </p>
     *
     * @param video
     * @param source
     * @return List of local sources as a <code>Pair</code> containing an Uri and caption format
     */
    private List<Pair<Uri, BrightcoveCaptionFormat>> getLocalCaptions(Video video, Source source) {
        // Only local sources have caption files next to them.
        if (video == null || source == null || !source.isLocal()) {
            return Collections.emptyList();
        }

        List<Pair<Uri, BrightcoveCaptionFormat>> captionSources = new ArrayList<>();
        List<Format> formats = getTextTrackFormats();
        for (Format format : formats) {
            // The caption file sits beside the media file and is named after the track id; track
            // id "3" gives "3.vtt" in the same folder.
            String parentDir = new File(source.getUrl()).getParent();
            String filename = format.id + ".vtt";
            File file = new File(parentDir, filename);
            if (file.exists()) {
                captionSources.add(new Pair(Uri.fromFile(file), BrightcoveCaptionFormat.createCaptionFormat(format.sampleMimeType, buildLanguageString(format), format.label)));
            }
        }

        return captionSources;
    }

    /**
     * <p>
     * Based on this complete list of text track formats, create a list of caption sources
     * from the manifest.
     * </p>
     *
     * @return List of manifest caption sources as a list of Pairs containing the Uri and caption
     * format
     */
    private List<Pair<Uri, BrightcoveCaptionFormat>> getInManifestCaptions(List<Pair<Uri, BrightcoveCaptionFormat>> captionSources) {
        List<Pair<Uri, BrightcoveCaptionFormat>> manifestCaptionSources = new ArrayList<>();
        List<Format> formats = getTextTrackFormats();
        for (Format format : formats) {
            String language = buildLanguageString(format);
            String sampleMimeType = format.sampleMimeType;
            // Tracks with neither a language nor a MIME type are not offered.
            // Language-less 608/708 tracks are the analog captions, which getAnalogCaptions lists.
            if (TextUtils.isEmpty(language) && (TextUtils.isEmpty(sampleMimeType)
                    || sampleMimeType.contains("608") || sampleMimeType.contains("708"))) {
                continue;
            }
            // Manifest caption URLs come from DASH by track id and from HLS by language. Any other
            // manifest, or no URL found, gets the in-manifest placeholder, which the
            // caption-select handler renders through the player's text track.
            Object manifest = exoPlayer.getCurrentManifest();
            Uri uri;
            if (manifest == null) {
                uri = Uri.parse("brightcove://in-manifest");
            } else if (manifest instanceof DashManifest) {
                uri = Uri.parse(DashUtil.getCaptionsURLFromDASHManifest((DashManifest) manifest, format.id));
            } else if (manifest instanceof HlsManifest) {
                uri = Uri.parse(HlsUtil.Companion.getCaptionsURLFromHLSManifest((HlsManifest) manifest, language));
            } else {
                uri = Uri.parse("brightcove://in-manifest");
            }

            // If no URL was found for the caption, use the in-manifest placeholder.
            if (uri == null || uri.toString().isEmpty()) {
                uri = Uri.parse("brightcove://in-manifest");
            }

            // The text renderer is switched off for every listed track, so nothing shows until a
            // selection enables it.
            trackSelectorHelper.disableTrack(C.TRACK_TYPE_TEXT);

            BrightcoveCaptionFormat brightcoveCaptionFormat = BrightcoveCaptionFormat.createCaptionFormat(sampleMimeType, language, format.label);
            Pair<Uri, BrightcoveCaptionFormat> createdPair = Pair.create(uri, brightcoveCaptionFormat);
            // A language already present in the sources collected so far is skipped, whatever its
            // MIME type.
            Pair<Uri, BrightcoveCaptionFormat> matchOfCaptionCreatedSources = BrightcoveCaptionFormat.findMatchingLanguageIgnoreMimeType(captionSources, createdPair.second);
            if (matchOfCaptionCreatedSources == null) {
                manifestCaptionSources.add(createdPair);
            }
        }

        return manifestCaptionSources;
    }

    /**
     * <p>
     * Based on this complete list of text track formats, create a list of analog caption
     * sources. Analog captions are those with a 608 or 708 MIME type and no language.
     * They are not added if a caption source with a matching language already exists.
     * </p>
     *
     * @param captionSources
     * @return List of analog caption sources as a list of Pairs containing the Uri and caption
     * format
     */
    private List<Pair<Uri, BrightcoveCaptionFormat>> getAnalogCaptions(List<Pair<Uri, BrightcoveCaptionFormat>> captionSources) {
        List<Pair<Uri, BrightcoveCaptionFormat>> analogCaptionSources = new ArrayList<>();
        List<Format> formats = getTextTrackFormats();
        for (Format format : formats) {
            String language = buildLanguageString(format);
            String sampleMimeType = format.sampleMimeType;
            // Analog captions get the bundle's unknownCC name as their language and an empty URI.
            if (TextUtils.isEmpty(language) && !TextUtils.isEmpty(sampleMimeType) && (sampleMimeType.contains("608") || sampleMimeType.contains("708"))) {
                language = resourceBundle.getString("unknownCC");
                BrightcoveCaptionFormat brightcoveCaptionFormat = BrightcoveCaptionFormat.createCaptionFormat(sampleMimeType, language, format.label);
                Pair<Uri, BrightcoveCaptionFormat> createdPair = Pair.create(Uri.EMPTY, brightcoveCaptionFormat);
                Pair<Uri, BrightcoveCaptionFormat> matchOfCaptionCreatedSources = BrightcoveCaptionFormat.findMatchingLanguageIgnoreMimeType(captionSources, createdPair.second);
                if (matchOfCaptionCreatedSources == null) {
                    analogCaptionSources.add(createdPair);
                }
            }
        }

        return analogCaptionSources;
    }

    // Returns the list stored on the video, creating and storing an empty one if there is none, so
    // additions land on the video.
    private List<Pair<Uri, BrightcoveCaptionFormat>> getCaptionSources(Video video) {
        Object storedSources = video.getProperties().get("captionSources");
        List<Pair<Uri, BrightcoveCaptionFormat>> captionSources;
        if (storedSources instanceof List) {
            captionSources = (List<Pair<Uri, BrightcoveCaptionFormat>>) storedSources;
        } else {
            captionSources = new ArrayList<>();
            video.getProperties().put("captionSources", captionSources);
        }

        return captionSources;
    }

    /**
     * <p>
     * Collects the caption sources of the current video and, if there are any,
     * emits their languages once.
     * </p>
     * <p>
     * The list is stored in the Video so it can be extended over time.
     * </p>
     */
    private void emitCaptionsOnTrackChange() {
        if (hasEmittedCaptionsLanguages || currentVideo == null || currentSource == null) {
            return;
        }

        // Get the currently stored list.
        List<Pair<Uri, BrightcoveCaptionFormat>> captionSources = getCaptionSources(currentVideo);
        // For local sources the files on disk decide the list, so what was stored before is
        // replaced.
        if (currentSource.isLocal()) {
            captionSources.clear();
            captionSources.addAll(getLocalCaptions(currentVideo, currentSource));
        }

        // Order is local, then analog, then manifest captions, and each step skips languages
        // already present.
        List<Pair<Uri, BrightcoveCaptionFormat>> analogCaptions = getAnalogCaptions(captionSources);
        for (Pair<Uri, BrightcoveCaptionFormat> captionSource : analogCaptions) {
            if (!captionSources.contains(captionSource)) {
                captionSources.add(captionSource);
            }
        }

        List<Pair<Uri, BrightcoveCaptionFormat>> manifestCaptions = getInManifestCaptions(captionSources);
        for (Pair<Uri, BrightcoveCaptionFormat> captionSource : manifestCaptions) {
            if (!captionSources.contains(captionSource)) {
                captionSources.add(captionSource);
            }
        }

        // With no captions nothing is emitted and the guard stays open, so a later track change
        // can try again.
        if (captionSources.isEmpty()) {
            return;
        }

        List<String> languages = new ArrayList<>();
        for (Pair<Uri, BrightcoveCaptionFormat> captionSource : captionSources) {
            languages.add(captionSource.second.language());
        }

        Map<String, Object> captionsEventProperties = new HashMap<>();
        captionsEventProperties.put("video", currentVideo);
        captionsEventProperties.put("languages", languages);
        eventEmitter.emit("captionsLanguages", captionsEventProperties);

        hasEmittedCaptionsLanguages = true;
    }

    // Emits once per item: the helper maps track indices to names, duplicates are dropped keeping
    // first-seen order, so ["en","en","fr"] becomes ["en","fr"], and the selected language is
    // added when known. An empty map leaves the guard open for a later try.
    private void maybeEmitAvailableAudioTracks() {
        if (hasEmittedAudioTracks || trackSelectorHelper == null) {
            return;
        }

        Source source = currentSource;
        DeliveryType deliveryType = source == null ? DeliveryType.UNKNOWN : source.getDeliveryType();
        boolean isLocal = source != null && source.isLocal();

        Map<Integer, String> audioTracksMap = trackSelectorHelper.getAudioTracksIndexMap(context,
                deliveryType, isLocal);
        if (audioTracksMap.isEmpty()) {
            return;
        }

        Map<String, Object> audioTracksMapProperties = new HashMap<>();
        List<String> audioTracksList = new ArrayList<>(audioTracksMap.values());
        Set<String> deDupedAudioTracksSet = new HashSet<>(audioTracksList);
        if (deDupedAudioTracksSet.size() < audioTracksList.size()) {
            List<String> filteredAudioTracksList = new ArrayList<>(new LinkedHashSet<>(audioTracksList));
            audioTracksMapProperties.put("tracks", filteredAudioTracksList);
        } else {
            audioTracksMapProperties.put("tracks", audioTracksList);
        }

        // Add the track if selected
        String selectedTrack = trackSelectorHelper.getSelectedAudioLanguage();
        if (selectedTrack != null) {
            audioTracksMapProperties.put("track", selectedTrack);
        }

        Log.d(TAG, "Emitting the audioTracks event with properties: " + audioTracksMapProperties);
        eventEmitter.emit("audioTracks", audioTracksMapProperties);
        hasEmittedAudioTracks = true;
    }

    /**
     * Applies the video track selection override once after the media or selector parameters change.
     */
    private void maybeApplyVideoSelectionOverride() {
        if (!applyVideoSelectionOverride || trackSelectorHelper == null) {
            // not enough information to apply the override
            return;
        }

        // The deprecated SelectionOverrideCreator takes precedence when it is set.
        if (selectionOverrideCreator != null) {
            trackSelectorHelper.applySelectionOverride(
                    C.TRACK_TYPE_VIDEO, selectionOverrideCreator);
        } else {
            trackSelectorHelper.applyTrackSelectionOverrides(
                    C.TRACK_TYPE_VIDEO, videoTrackSelectionOverrideCreator);
        }

        // Cleared only after applying, so a call without a helper leaves the request pending.
        applyVideoSelectionOverride = false;
    }

    public Format getVideoFormat() {
        return exoPlayer != null ? exoPlayer.getVideoFormat() : null;
    }

    public Format getAudioFormat() {
        return exoPlayer != null ? exoPlayer.getAudioFormat() : null;
    }

    public int getPeakBitrate() {
        return peakBitrate;
    }

    // Values below 1 mean no limit, so 0 or -5 store Integer.MAX_VALUE. An existing helper is
    // updated at once; the selector gets the cap at the next item transition or audio selection.
    public void setPeakBitrate(int peakBitrate) {
        if (peakBitrate < 1) {
            Log.w(TAG, "Peak bitrate should be higher than 0, setting it to the default max value: " + Integer.MAX_VALUE);
        }

        this.peakBitrate = peakBitrate > 0 ? peakBitrate : Integer.MAX_VALUE;

        if (trackSelectorHelper != null) {
            trackSelectorHelper.setPeakBitrate(this.peakBitrate);
        }
    }

    /**
     * Sets a {@link SelectionOverrideCreator} that is used for the video renderer instead of the
     * {@link TrackSelectionOverrideCreator}.
     */
    @Deprecated
    public void setVideoSelectionOverrideCreator(@NonNull SelectionOverrideCreator selectionOverrideCreator) {
        this.selectionOverrideCreator = selectionOverrideCreator;
    }

    public void setTrackSelectionOverrideCreator(@NonNull TrackSelectionOverrideCreator trackSelectionOverrideCreator) {
        Objects.requireNonNull(trackSelectionOverrideCreator, "TrackSelectionOverrideCreator cannot be null");
        videoTrackSelectionOverrideCreator = trackSelectionOverrideCreator;
    }

    // Writes the cap into the selector's max video bitrate, which can change the selected video
    // track, so the video override is requested again.
    private void updateTrackSelectorPeakBitrate() {
        int peakBitrate = this.peakBitrate > 0 ? this.peakBitrate : Integer.MAX_VALUE;
        DefaultTrackSelector trackSelector = getTrackSelector();
        if (trackSelector != null) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().setMaxVideoBitrate(peakBitrate).build()
            );
            applyVideoSelectionOverride = true;
            maybeApplyVideoSelectionOverride();
        }
    }

    // Removes the item and adds the video again at the same index, with transition events muted
    // while the flag is set.
    public void replace(int index, Video video) {
        isReplacingMediaItem = true;
        remove(index);
        add(index, video);
        isReplacingMediaItem = false;
    }

    /**
     * Emits willChangeVideo, setVideo and didSetSource when the player moves to another media item
     * and updates the current video and source.
     */
    private void emitMediaItemTransitionCompat(MediaItem mediaItem, int reason) {
        Log.d(TAG, "emitMediaItemTransitionCompat() called with: mediaItem = [" + mediaItem + "], reason = [" + reason + "]");
        // A playlist change that leaves no item, such as a cleared list, has nothing to announce.
        if (mediaItem == null && reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
            return;
        }

        int mediaItemIndex = exoPlayer.getCurrentMediaItemIndex();
        // mediaItems is aligned with the player's items, so the player's index selects the next
        // item.
        PlaybackMediaItem nextItem = mediaItems.get(mediaItemIndex);
        Video nextVideo = nextItem.video;
        HashMap<String, Object> willChangeVideoProperties = new HashMap<>();
        willChangeVideoProperties.put("currentVideo", currentVideo);
        willChangeVideoProperties.put("nextVideo", nextVideo);
        eventEmitter.emit("willChangeVideo", willChangeVideoProperties);

        currentIndex = mediaItemIndex;
        currentVideo = getCurrentVideo();
        currentSource = getCurrentSource();
        // Per-item state is reset before setVideo, so listeners see a fresh position and open
        // guards.
        resetInternalState();

        EventUtil.emit(eventEmitter, "setVideo", currentVideo);
        EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
        analytics.setVideo(currentVideo);
    }

    // Reports the pending player state first, then clears the position, the live range and the
    // once-per-item guards, and requests the video override for the next tracks.
    private void resetInternalState() {
        reportPlayerState();
        playheadPosition = 0;
        minPosition = -1;
        maxPosition = -1;
        liveWindowDuration = -1;
        hasPlaybackStarted = false;
        hasEmittedCaptionsLanguages = false;
        hasEmittedAudioTracks = false;
        applyVideoSelectionOverride = true;
    }


    // Returns the delegate of the shared meter; the player itself keeps the wrapper.
    public BandwidthMeter getBandwidthMeter() {
        return playerBandwidthMeter.getDelegate();
    }

    /**
     * This will allow App developer to pass a custom BandwidthMeter implementation to control the
     * rate of bandwidth throughput from time to time.
     *
     * @param bandwidthMeter the instance of the [BandwidthMeter]
     */
    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        playerBandwidthMeter.setDelegate(bandwidthMeter);
    }

    @NonNull
    public HttpDataSource.Factory getDataSourceFactory() {
        return httpDataSourceFactory;
    }

    public void setDataSourceFactory(@NonNull HttpDataSource.Factory httpDataSourceFactory) {
        this.httpDataSourceFactory = (HttpDataSource.Factory) Objects.requireNonNull(httpDataSourceFactory, "HttpDataSource.Factory must not be null");
    }

    /**
     * @deprecated Use {@link #getLoadControlConfig()}
     */
    @Deprecated
    public long getMinBufferDurationToSwitchUp() {
        return minBufferDurationToSwitchUp;
    }

    /**
     * @deprecated Use {@link #setLoadControlConfig(LoadControlConfig)}
     */
    @Deprecated
    public void setMinBufferDurationToSwitchUp(long minBufferDurationToSwitchUp) {
        this.minBufferDurationToSwitchUp = minBufferDurationToSwitchUp;
    }

    /**
     * @deprecated Use {@link #getLoadControlConfig()}
     */
    @Deprecated
    public long getMaxBufferDurationToSwitchDown() {
        return maxBufferDurationToSwitchDown;
    }

    /**
     * @deprecated Use {@link #setLoadControlConfig(LoadControlConfig)}
     */
    @Deprecated
    public void setMaxBufferDurationToSwitchDown(long maxBufferDurationToSwitchDown) {
        this.maxBufferDurationToSwitchDown = maxBufferDurationToSwitchDown;
    }

    /**
     * @deprecated Use {@link #getLoadControlConfig()}
     */
    @Deprecated
    public int getMinBufferMs() {
        return minBufferMs;
    }

    /**
     * @deprecated Use {@link #setLoadControlConfig(LoadControlConfig)}
     */
    @Deprecated
    public void setMinBufferMs(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    /**
     * @deprecated Use {@link #getLoadControlConfig()}
     */
    @Deprecated
    public int getMinRebufferMs() {
        return minRebufferMs;
    }

    /**
     * @deprecated Use {@link #setLoadControlConfig(LoadControlConfig)}
     */
    @Deprecated
    public void setMinRebufferMs(int minRebufferMs) {
        this.minRebufferMs = minRebufferMs;
    }


    public LoadControlConfig getLoadControlConfig() {
        return loadControlConfig;
    }

    // Applied when the next player is built.
    public void setLoadControlConfig(@NonNull LoadControlConfig loadControlConfig) {
        this.loadControlConfig = loadControlConfig;
    }

    // Builds the allocator and the buffer thresholds entirely from loadControlConfig.
    private LoadControl createLoadControl() {
        AllocatorConfig allocatorConfig = loadControlConfig.getAllocatorConfig();
        DefaultAllocator allocator = new DefaultAllocator(allocatorConfig.isTrimOnReset(),
                allocatorConfig.getIndividualAllocationSize(), allocatorConfig.getInitialAllocationCount());

        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(loadControlConfig.getMinBufferMs(),
                        loadControlConfig.getMaxBufferMs(),
                        loadControlConfig.getBufferForPlaybackMs(),
                        loadControlConfig.getBufferForPlaybackAfterRebufferMs())
                .setTargetBufferBytes(loadControlConfig.getTargetBufferBytes())
                .setPrioritizeTimeOverSizeThresholds(loadControlConfig.isPrioritizeTimeOverSizeThresholds())
                .build();
    }

    // Data sources for an item use the given HTTP factory, the bandwidth meter only if requested,
    // the media store when it is set, and the short-TTL handler in both branches.
    protected DataSource.Factory buildDataSourceFactory(HttpDataSource.Factory httpDatasourceFactory, boolean useBandwidthMeter) {
        return mediaStore == null
                ? new MultiDataSource.Factory(context, httpDatasourceFactory, useBandwidthMeter
                ? playerBandwidthMeter : null).setShortTtlHandler(shortTtlHandler)
                : new MultiDataSource.Factory(context, httpDatasourceFactory, useBandwidthMeter
                ? playerBandwidthMeter : null, mediaStore).setShortTtlHandler(shortTtlHandler);
    }

    /**
     * Refreshes the Video from the Catalog and updates the corresponding
     * {@link PlaybackMediaItem} representing the {@link Video} and {@link Source}
     * to be played.
     */
    private boolean refresh(PlaybackMediaItem playbackMediaItem) {
        Catalog catalog = Catalog.getInstance();

        // Without a catalog an error is emitted, noting when the HTTP request config is empty; a
        // null item returns false without an event.
        if (playbackMediaItem == null || catalog == null) {
            if (catalog == null) {
                Log.e(TAG, "Catalog object is null. A non-null Catalog object is required.");
                Map<String, Object> errorProperties = new HashMap<>();
                errorProperties.put("errorMessage",
                        "Catalog object is null. A non-null Catalog object is required.");

                if (HttpRequestConfig.getInstance().equals(HttpRequestConfig.empty())) {
                    Log.i(TAG, "HttpRequestConfig object is empty.");
                    errorProperties.put("errorExtra", "HttpRequestConfig object is empty.");
                }

                eventEmitter.emit("error", errorProperties);
            }

            return false;
        }

        // The array lets the listener callback hand the result back to this method.
        final Boolean[] result = {false};
        HttpRequestConfig httpRequestConfig = HttpRequestConfig.getInstance();
        CountDownLatch latch = new CountDownLatch(1);
        VideoListener videoListener = new VideoListener() {
            @Override
            public void onVideo(Video video) {
                // DRM items whose TTL has expired are swapped for the newly fetched video at the
                // same index. Other items get the new sources copied into their video, the
                // manifest timestamp set to now, and a new source selected.
                if (playbackMediaItem.drmSession instanceof ExoPlayerDrmSessionManager && !VideoUtil.isManifestTtlValid(playbackMediaItem.video)) {
                    // Replace the Video in its place: added after the old one first, so that a
                    // player on the old item moves on to the new one when the old one goes.
                    awaitOnUi(() -> {
                        int index = playlist.indexOf(playbackMediaItem.video);
                        add(index + 1, video);
                        remove(index);
                    });
                } else {
                    playbackMediaItem.video.getProperties().put("manifestTimestamp", System.currentTimeMillis());
                    playbackMediaItem.video.getSourceCollections().clear();
                    playbackMediaItem.video.getSourceCollections().putAll(video.getSourceCollections());
                    // A preferred delivery type stored on the video narrows the fresh sources
                    // before selection.
                    if (playbackMediaItem.video.getProperties().containsKey("preferredDeliveryType")) {
                        VideoUtil.filterSourcesOnDeliveryType(playbackMediaItem.video, (DeliveryType) playbackMediaItem.video.getProperties().get("preferredDeliveryType"));
                    }

                    try {
                        playbackMediaItem.source = sourceController.selectSource(playbackMediaItem.video);
                        // A multiSession flag on the video is copied to the new source when the
                        // source lacks one.
                        if (!playbackMediaItem.source.getProperties().containsKey("multiSession") && playbackMediaItem.video.getProperties().containsKey("multiSession")) {
                            playbackMediaItem.source.getProperties().put("multiSession", playbackMediaItem.video.getProperties().get("multiSession"));
                        }
                    } catch (NoSourceFoundException e) {
                        EventUtil.emit(eventEmitter, "sourceNotFound", video);
                    }
                }
                result[0] = true;
                latch.countDown();
            }
        };

        // The catalog lookup uses the video id, or else its reference id; a video with neither
        // cannot be refreshed.
        if (!TextUtils.isEmpty(playbackMediaItem.video.getId())) {
            catalog.findVideoByID(playbackMediaItem.video.getId(), httpRequestConfig, videoListener);
        } else if (!TextUtils.isEmpty(playbackMediaItem.video.getReferenceId())) {
            catalog.findVideoByReferenceID(playbackMediaItem.video.getReferenceId(), httpRequestConfig, videoListener);
        } else {
            return false;
        }

        try {
            // Waits at most 10 s. A timeout or an interrupt returns false, even if the callback
            // arrives later.
            return latch.await(10000, TimeUnit.MILLISECONDS) && result[0];
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Offsets the player's position by the elapsed live time so it is relative to the
     * start of the live stream.
     *
     * @param realPlayheadPosition not adjusted for live
     * @return relative live playhead position adjusted for live
     */
    private long getRelativeLivePlayheadPosition(long realPlayheadPosition) {
        long playheadLivePosition = -1;
        if (isLive()) {
            long elapseTime = getLiveElapseTime();
            // For example, a player position of 15 000 with 120 000 elapsed gives 135 000.
            // Non-live content returns -1.
            playheadLivePosition = realPlayheadPosition + elapseTime;
        }
        return playheadLivePosition;
    }

    /**
     * Converts a position relative to the start of the live stream back to the player's position.
     *
     * @param relativePlayheadPosition adjusted for live
     * @return playhead position not adjusted for live
     */
    private long getRealLivePlayheadPosition(long relativePlayheadPosition) {
        long playheadLivePosition = -1;
        if (isLive()) {
            long elapseTime = getLiveElapseTime();
            // The inverse of getRelativeLivePlayheadPosition: 135 000 with 120 000 elapsed gives
            // back 15 000. Non-live content returns -1.
            playheadLivePosition = relativePlayheadPosition - elapseTime;
        }
        return playheadLivePosition;
    }

    // Elapsed time of the live stream at the current window; 0 until liveStreamStartTime is known
    // or without a source. For DASH it is how far the window start moved since first seen, so a
    // start first seen at 1 000 000 and now at 1 090 000 gives 90 000. Other delivery types use
    // the absolute value of the period's offset in the window.
    private long getLiveElapseTime() {
        long initialElapseTime = 0;
        Timeline timeline = exoPlayer.getCurrentTimeline();

        if (timeline.isEmpty() || !isLive() || liveStreamStartTime < 0) return initialElapseTime;

        timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), windowHolder);
        timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), periodHolder);

        Source source = currentSource;

        if (source != null) {
            if (source.getDeliveryType() == DeliveryType.DASH) {
                long windowStartTimeMs = windowHolder.windowStartTimeMs == C.TIME_UNSET ? 0 : windowHolder.windowStartTimeMs;
                initialElapseTime = (windowStartTimeMs) - liveStreamStartTime;
            } else {
                initialElapseTime = Math.abs(periodHolder.getPositionInWindowMs());
            }
        }

        return initialElapseTime;
    }

    /**
     * Returns true if the supplied exception was caused by a BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors can carry it, and the cause chain is walked to any depth.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        for (Throwable cause = e.getSourceException(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    public Map<String, String> getVideoDisplayProperties() {
        return videoDisplayProperties;
    }

    public void setVideoDisplayProperties(Map<String, String> videoDisplayProperties) {
        this.videoDisplayProperties = videoDisplayProperties;
    }

    // Classifies by the formats in use: a video format means a video type, or else an audio format
    // means an audio type, and each is split into live with DVR, live, or on demand. Null without
    // a player or with neither format.
    @VisibleForTesting
    public PlaybackNotification.StreamType getCurrentlyPlayingStreamType() {
        if (exoPlayer == null) return null;

        boolean isLiveContent = isLive();
        boolean hasDvr = hasDvr();

        if (exoPlayer.getVideoFormat() != null) {

            return isLiveContent && hasDvr ? PlaybackNotification.StreamType.VideoLiveDvr
                    : isLiveContent ? PlaybackNotification.StreamType.VideoLive
                    : PlaybackNotification.StreamType.Video;
        }

        if (getAudioFormat() != null) {

            return isLiveContent && hasDvr ? PlaybackNotification.StreamType.AudioLiveDvr
                    : isLiveContent ? PlaybackNotification.StreamType.AudioLive
                    : PlaybackNotification.StreamType.Audio;
        }

        return null;

    }

    // Unwraps context wrappers until an Activity is found, and throws IllegalStateException when
    // the chain ends without one.
    private static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        throw new IllegalStateException();
    }
}
