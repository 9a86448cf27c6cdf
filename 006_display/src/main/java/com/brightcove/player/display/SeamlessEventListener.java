/*
 * Receives callbacks from one VOCommonPlayer and turns them into events on the display component's
 * EventEmitter, most of which carry the component's current video and source. Several branches
 * first check whether this player equals the component's current seamless player, so a player that
 * is not current can still open and buffer without emitting size, bitrate or seek events. Playback
 * state is shared with the component: completion writes its playbackRate, and the first buffered
 * chunk pauses the player unless it is current and the component is PLAYING. Error ids emit
 * sourceNotPlayable; open failures and sync HTTP download failures also call the component's
 * destroyPlayer.
 */
package com.brightcove.player.display;

import android.util.Log;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.util.ID3Util;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class SeamlessEventListener implements VOCommonPlayerListener {
    private static final String TAG = SeamlessEventListener.class.getSimpleName();

    /**
     * The component whose video, source, emitter and playbackRate are read, and in one case
     * written, by this listener.
     */
    private SeamlessVideoDisplayComponent visualOnVideoDisplayComponent;
    /**
     * The player this listener was constructed for, compared with equals against the component's
     * current player.
     */
    private VOCommonPlayer visualOnPlayer;
    /**
     * Starts false and is set once, so checkForFirstChunk acts only on the first stop-buffer or
     * seek-complete.
     */
    private boolean hasBufferedFirstChunk;

    SeamlessEventListener(SeamlessVideoDisplayComponent visualOnVideoDisplayComponent, VOCommonPlayer visualOnPlayer) {
        this.visualOnVideoDisplayComponent = visualOnVideoDisplayComponent;
        this.visualOnPlayer = visualOnPlayer;
    }

    /**
     * Handles the grouped error ids. It stores the event id itself under errorCode, whereas the
     * open-failure branch stores the numeric param1, and it does not call destroyPlayer.
     */
    private void onError(VO_OSMP_CB_EVENT_ID errorCode) {
        Log.e(TAG, "Error seen while playing video. Error code: " + errorCode);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", visualOnVideoDisplayComponent.getCurrentVideo());
        properties.put("source", visualOnVideoDisplayComponent.getCurrentSource());
        properties.put("errorCode", errorCode);
        visualOnVideoDisplayComponent.getEventEmitter().emit("sourceNotPlayable", properties);
    }

    /**
     * Example: a non-current player reaching its first stop-buffer is paused even while the
     * component is PLAYING, whereas the current player keeps running. The flag is set either way,
     * so later buffers never pause.
     */
    private void checkForFirstChunk() {
        if (!hasBufferedFirstChunk) {
            if (!visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer()) || visualOnVideoDisplayComponent.playbackRate != SeamlessVideoDisplayComponent.PlaybackRate.PLAYING) {
                visualOnPlayer.pause();
            }
            hasBufferedFirstChunk = true;
        }
    }

    /**
     * Adds the raw callback fields to the caller's map, which already holds video and source, and
     * emits them as a generic seamlessEvent.
     */
    private void seamlessEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj, EventEmitter eventEmitter, Map<String, Object> properties) {
        properties.put("id", id);
        properties.put("param1", param1);
        properties.put("param2", param2);
        properties.put("obj", obj);
        eventEmitter.emit("seamlessEvent", properties);
    }

    /**
     * Only logs; called from the default branch after seamlessEvent, so the ids listed here also
     * reach listeners.
     */
    private void logOther(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
        switch (id) {
            // Other events
            case VO_OSMP_CB_AUDIO_START_BUFFER:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStartBuff");
                break;

            case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStopBuff");
                break;

            case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoAspectRatio");
                break;

            case VO_OSMP_CB_CODEC_NOT_SUPPORT:
                Log.v(TAG, "voOSType.VOOSMP_CB_CodecNotSupport");
                break;

            case VO_OSMP_CB_DEBLOCK:
                Log.v(TAG, "voOSType.VOOSMP_CB_Deblock");
                break;

            case VO_OSMP_CB_HW_DECODER_STATUS:
                Log.v(TAG, "voOSType.VOOSMP_CB_HWDecoderStatus");
                break;

            case VO_OSMP_CB_AUTHENTICATION_RESPONSE:
                Log.v(TAG, "voOSType.VOOSMP_CB_AUTHENTICATION_RESPONSE");
                break;

            case VO_OSMP_CB_BLUETOOTHHANDSET_CONNECTION:
                Log.v(TAG, "voOSType.VOOSMP_CB_BLUETOOTHHANDSET");
                break;

            // Source event
            case VO_OSMP_SRC_CB_BA_HAPPENED:
                Log.v(TAG, "VOOSMP_SRC_CB_BA_Happened, param1 = " + param1);
                break;

            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param1 = " + param1);
                break;

            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Recover_Success, param1 = " + param1);
                break;
            default:
                Log.v(TAG, "VO_OSMP_CB_EVENT_ID = " + id + ", param1 = " + param1 + ", param2 = " + param2 + ", obj = " + obj);
                break;
        }
    }

    //Seamless events
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
        final EventEmitter eventEmitter = visualOnVideoDisplayComponent.getEventEmitter();
        // Handed to whichever event a branch emits; the id3Tag branch builds its own map instead.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", visualOnVideoDisplayComponent.getCurrentVideo());
        properties.put("source", visualOnVideoDisplayComponent.getCurrentSource());

        switch (id) {
            case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoSizeChanged");
                // Size changes from a player that is not current are logged but not emitted.
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    visualOnVideoDisplayComponent.emitVideoSize(param1, param2);
                }
                break;

            case VO_OSMP_CB_PLAY_COMPLETE:
                // playbackRate is set to STOPPED before the emit, so completed listeners already
                // see the stopped state; the duration is cast to int but the position is not.
                visualOnVideoDisplayComponent.playbackRate = SeamlessVideoDisplayComponent.PlaybackRate.STOPPED;
                properties.put("playheadPosition", visualOnPlayer.getPosition());
                properties.put("duration", (int) visualOnPlayer.getDuration());
                eventEmitter.emit("completed", properties);
                break;

            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                Log.v(TAG, "VO_OSMP_SRC_CB_OPEN_FINISHED");
                // param1 carries the open result and is compared with the numeric value of
                // VO_OSMP_ERR_NONE.
                if (param1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                        // onPrepared runs only for the current player, but play is called for
                        // every player that opened successfully.
                        visualOnVideoDisplayComponent.onPrepared();
                    }
                    visualOnVideoDisplayComponent.play(visualOnPlayer, 0, true);
                } else {
                    properties.put("param1", param1);
                    properties.put("param2", param2);
                    properties.put("obj", obj);
                    // errorCode here is the numeric param1, which is also stored under param1.
                    properties.put("errorCode", param1);
                    eventEmitter.emit("sourceNotPlayable", properties);
                    // Called after the emit, so sourceNotPlayable listeners run before this call.
                    visualOnVideoDisplayComponent.destroyPlayer();
                }
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                Log.v(TAG, "VOOSMP_SRC_CB_Adaptive_Streaming_Info");
                // 1 marks a bitrate change; param2 then holds the new bitrate.
                if (param1 == 1) {
                    Log.v(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 = " + param2);
                    // Bitrate changes from a player that is not current are only logged.
                    if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                        properties.put("bitrate", param2);
                        eventEmitter.emit("bitrateChanged", properties);
                    }
                }
                break;

            case VO_OSMP_CB_VIDEO_START_BUFFER:
                Log.v(TAG, "VO_OSMP_CB_VIDEO_START_BUFFER");
                // Emitted for every player, current or not, with no equality check.
                eventEmitter.emit("videoStartBuff", properties);
                break;

            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                Log.v(TAG, "VO_OSMP_CB_VIDEO_STOP_BUFFER");
                eventEmitter.emit("videoStopBuff", properties);
                // The stop-buffer event is emitted before checkForFirstChunk, so listeners hear of
                // it before any pause.
                checkForFirstChunk();
                break;

            case VO_OSMP_SRC_CB_CUSTOMER_TAG:
                Log.v(TAG, "VO_OSMP_SRC_CB_CUSTOMER_TAG");
                // 1 marks a timed tag; param2 is its timestamp and obj its raw bytes.
                if (param1 == 1) {
                    byte[] data = (byte[]) obj;
                    Log.v(TAG, "VOOSMP_SRC_CUSTOMERTAGID_TIMEDTAG: timestamp: " + param2 + ", data: " + Arrays.toString(data) + ", length: " + data.length);
                    // A separate map, so id3Tag carries no video or source, only the timestamp,
                    // the raw bytes and the frames ID3Util.parse returns.
                    Map<String, Object> id3Properties = new HashMap<String, Object>();
                    id3Properties.put("id3Timestamp", param2);
                    id3Properties.put("id3Data", data);
                    id3Properties.put("id3Frames", ID3Util.parse(data));
                    eventEmitter.emit("id3Tag", id3Properties);
                }
                break;

            case VO_OSMP_SRC_CB_SEEK_COMPLETE:
                Log.v(TAG, "VO_OSMP_SRC_CB_SEEK_COMPLETE");
                // A seek can complete before any stop-buffer, so it also counts as the first
                // chunk.
                checkForFirstChunk();
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    // didSeekTo is emitted only for the current player with a pending seek;
                    // seamlessEvent below is emitted in every case.
                    if (visualOnVideoDisplayComponent.hasPendingSeek()) {
                        visualOnVideoDisplayComponent.emitDidSeekToEvent();
                    }
                }
                seamlessEvent(id, param1, param2, obj, eventEmitter, properties);
                break;

            case VO_OSMP_CB_ERROR:
            case VO_OSMP_SRC_CB_CONNECTION_FAIL:
            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
            case VO_OSMP_SRC_CB_DRM_FAIL:
            case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
            case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
            case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
            case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
                // These ids only emit sourceNotPlayable; none of them calls destroyPlayer.
                onError(id);
                break;

            default:
                seamlessEvent(id, param1, param2, obj, eventEmitter, properties);
                logOther(id, param1, param2, obj);
                break;
        }

        // VO_OSMP_ERR_NONE is returned for every id, error ids included.
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    //Sync Seamless event
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj) {
        final EventEmitter eventEmitter = visualOnVideoDisplayComponent.getEventEmitter();
        // Unlike onVOEvent, this map starts empty, so syncEvent carries no video or source.
        Map<String, Object> properties = new HashMap<String, Object>();
        switch (id) {
            case VO_OSMP_SRC_CB_SYNC_IO_HTTP_DOWNLOAD_FAIL:
                // The error is reported through the component with its HTTP_DOWNLOAD_FAIL constant
                // before destroyPlayer is called.
                visualOnVideoDisplayComponent.emitErrorEvent(SeamlessVideoDisplayComponent.HTTP_DOWNLOAD_FAIL);
                visualOnVideoDisplayComponent.destroyPlayer();
                break;

            default:
                properties.put("id", id);
                properties.put("param1", param1);
                properties.put("param2", param2);
                properties.put("obj", obj);
                eventEmitter.emit("syncEvent", properties);
                Log.v(TAG, "VO_OSMP_CB_SYNC_EVENT_ID = " + id + ", param1 = " + param1 + ", param2 = " + param2 + ", obj = " + obj);
                break;
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}
