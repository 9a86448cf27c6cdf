/*
 * Serves as a namespace that cannot be instantiated, holding three listener interfaces that a
 * playback reports through: loading and decoding details, displayed cues, and errors. Every method
 * is a default no-op, so an implementation can override just one method, and methods can be added
 * without breaking existing implementations. Several callbacks come in pairs, one with an
 * AnalyticsListener.EventTime and one without. These are separate defaults, so a listener must
 * override the form its caller invokes.
 */
package com.brightcove.player.display;

import androidx.annotation.OptIn;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.io.IOException;
import java.util.List;

/**
 * Holds the listener interfaces through which an ExoPlayer playback reports diagnostics, cues
 * and internal errors. Every method has an empty default, so a listener overrides what it needs.
 */
@OptIn(markerClass = UnstableApi.class)
public final class ExoPlayerVideoDisplayComponent {

    /**
     * Private, since the class only holds the nested interfaces.
     */
    private ExoPlayerVideoDisplayComponent() {
    }

    /**
     * Loading, format, decoder and bandwidth details.
     */
    public interface InfoListener {
        /**
         * mediaStartTimeMs and mediaEndTimeMs bound the media span that the load covers.
         */
        default void onLoadStarted(int trackType, int dataType, int trackSelectionReason, Format format,
                                   long mediaStartTimeMs, long mediaEndTimeMs) {
        }

        default void onLoadCompleted(int trackType, long bytesLoaded, int dataType, int trackSelectionReason,
                                     Format format, long mediaStartTimeMs, long mediaEndTimeMs,
                                     long elapsedRealtimeMs, long loadDurationMs) {
        }

        default void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        }

        default void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        }

        default void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName,
                                               long initializationDurationMs) {
        }

        default void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName,
                                               long initializationDurationMs) {
        }

        /**
         * A general form that carries the track type, next to the audio- and video-specific forms
         * above.
         */
        default void onDecoderInitialized(AnalyticsListener.EventTime eventTime, int trackType, String decoderName,
                                          long initializationDurationMs) {
        }

        default void onDroppedFrames(AnalyticsListener.EventTime eventTime, int count, long elapsedMs) {
        }

        default void onDroppedFrames(int count, long elapsedMs) {
        }

        /**
         * elapsedMs is an int here, while bytes and bitrateEstimate are longs.
         */
        default void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        }
    }

    /**
     * The cues the player is showing.
     */
    public interface CaptionListener {
        default void onCues(List<Cue> cues) {
        }
    }

    /**
     * Errors the player recovers from or reports itself.
     */
    public interface InternalErrorListener {
        /**
         * trackType tells which kind of track the failed load was for; the IOException carries the
         * cause.
         */
        default void onLoadError(int trackType, IOException e) {
        }

        default void onDrmSessionManagerError(Exception e) {
        }

        /**
         * PlaybackException is media3's error type for failures that the player reports.
         */
        default void onPlayerError(PlaybackException e) {
        }

        /**
         * Same values as the overload below, plus the event time; overriding one does not cover
         * calls to the other.
         */
        default void onAudioTrackUnderrun(AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs,
                                          long elapsedSinceLastFeedMs) {
        }

        default void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        }
    }
}
