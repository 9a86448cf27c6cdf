/*
 * Turns the callbacks of one player into named events on the display component's emitter. onEvent
 * is the single entry point: it sorts each event ID into error reporting, completion, buffering,
 * seek, size, open and bitrate handling, and passes anything else on as a generic "seamlessEvent".
 * Several branches act only when this listener's player equals the display's current seamless
 * player, so callbacks from another player do not drive the display. A flag shared by the
 * buffering-stop and seek-complete branches lets checkForFirstChunk pause a player once, after its
 * first chunk has been buffered, unless it is the active player and playback should run.
 */
package com.brightcove.player.display;

import android.util.Log;

import com.brightcove.player.event.EventEmitter;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;

import java.util.HashMap;
import java.util.Map;

class SeamlessEventListener implements voOSBasePlayer.onEventListener {

    private final static String TAG = SeamlessEventListener.class.getSimpleName();

    /**
     * Read for the current video, source, emitter, playback rate and current seamless player, and
     * written only in the end-of-stream branch, which sets the rate to STOPPED.
     */
    private SeamlessVideoDisplayComponent visualOnVideoDisplayComponent;
    /**
     * The player this listener was registered with; it may differ from the display's current
     * seamless player, which is why several branches compare the two.
     */
    private voOSBasePlayer visualOnPlayer;

    /**
     * Set by checkForFirstChunk and never cleared, so the first-chunk pause can happen at most
     * once per listener; volatile makes the write visible to whatever thread delivers the next
     * callback.
     */
    private volatile boolean hasBufferedFirstChunk;

    SeamlessEventListener(SeamlessVideoDisplayComponent component,
                          voOSBasePlayer player) {
        visualOnVideoDisplayComponent = component;
        visualOnPlayer = player;
    }

    /**
     * Reports the failing event ID itself as the "errorCode" property, alongside the display's
     * current video and source, in a "sourceNotPlayable" event.
     */
    private void onError(int errorCode) {
        Log.e(TAG, "Error seen while playing video. Error code: " + errorCode);
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", visualOnVideoDisplayComponent.getCurrentVideo());
        properties.put("source", visualOnVideoDisplayComponent.getCurrentSource());
        properties.put("errorCode", errorCode);
        visualOnVideoDisplayComponent.getEventEmitter().emit("sourceNotPlayable", properties);
    }

    /**
     * Returns 0 for every event ID. A fresh properties map is built per call, so no property leaks
     * from one event into the next.
     */
    public int onEvent(int m_EventID, int m_Param1, int m_Param2, Object m_Param3) {
        EventEmitter eventEmitter = visualOnVideoDisplayComponent.getEventEmitter();
        Map<String, Object> properties = new HashMap<>();
        switch (m_EventID) {
            // Error callbacks from the player and the source.
            case -2147483636:
            case -2113929210:
            case -2113929209:
            case -2113929208:
            case -2113929207:
            case -2113929206:
            case -2113929203:
            case 33554444:
                // Each error ID above goes to the same handler, which emits "sourceNotPlayable"
                // rather than ending the switch with an error of its own.
                onError(m_EventID);
                break;
            case 1:
                // Playback reached the end of the stream.
                visualOnVideoDisplayComponent.playbackRate = SeamlessVideoDisplayComponent.PlaybackRate.STOPPED;
                // Position and duration come from this listener's own player, not from the
                // display's current one.
                properties.put("playheadPosition", visualOnPlayer.GetPos());
                properties.put("duration", visualOnPlayer.GetDuration());
                properties.put("video", visualOnVideoDisplayComponent.currentVideo);
                eventEmitter.emit("completed", properties);
                break;
            case 3:
                // Video started buffering.
                properties.put("video", visualOnVideoDisplayComponent.currentVideo);
                properties.put("source", visualOnVideoDisplayComponent.currentSource);
                eventEmitter.emit("videoStartBuff", properties);
                break;
            case 4:
                // Video stopped buffering.
                properties.put("video", visualOnVideoDisplayComponent.currentVideo);
                properties.put("source", visualOnVideoDisplayComponent.currentSource);
                eventEmitter.emit("videoStopBuff", properties);
                // The first buffering stop is one of the two points at which the first-chunk pause
                // is checked.
                checkForFirstChunk();
                break;
            case 13:
                Log.v(TAG, "VOOSMP_CB_SeekComplete");
                checkForFirstChunk();
                // "didSeekTo" goes out only for the current player with a seek pending; the seek
                // is still forwarded as a "seamlessEvent" for every player, with a properties map
                // that is still empty when it is handed over.
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer()) &&
                        visualOnVideoDisplayComponent.hasPendingSeek()) {
                    visualOnVideoDisplayComponent.emitDidSeekToEvent();
                }
                seamlessEvent(m_EventID, m_Param1, m_Param2, m_Param3, eventEmitter, properties);
                break;
            case 15:
                Log.v(TAG, "VOOSMP_CB_VideoSizeChanged");
                // Only do this if the size changed is for the seamlessPlayer created from the
                // surface created by this videoView.
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    visualOnVideoDisplayComponent.emitVideoSize(m_Param1, m_Param2);
                }
                break;
            case 33554448:
                Log.v(TAG, "VOOSMP_SRC_CB_Open_Finished");
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    visualOnVideoDisplayComponent.onPrepared();
                }
                // onPrepared runs first and only for the current player, but play is then called
                // for whichever player finished opening, with position 0.
                visualOnVideoDisplayComponent.play(visualOnPlayer, 0, true);
                break;
            case 33554480:
                Log.v(TAG, "VOOSMP_SRC_CB_Adaptive_Streaming_Info");
                // Param1 of 1 is the bitrate-change subtype named in the log below; its new value
                // arrives in param2. Other subtypes only log the header line.
                if (m_Param1 == 1) {
                    Log.v(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 = " + m_Param2);
                    if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                        properties.put("bitrate", m_Param2);
                        eventEmitter.emit("bitrateChanged", properties);
                    }
                }
                break;
            default:
                // Bridge the events we're ignoring above. This allows applications
                // to implement onEvent in a concrete EventListener implementation.
                seamlessEvent(m_EventID, m_Param1, m_Param2, m_Param3, eventEmitter, properties);
                // Only adds a log line for IDs it knows; any other ID has already been forwarded
                // and is otherwise ignored.
                logOther(m_EventID, m_Param1);
                break;
        }
        return 0;
    }

    /**
     * Pauses the player once the first chunk has been buffered, unless it is the display's
     * active player and playback is meant to be running.
     */
    private void checkForFirstChunk() {
        // For example, a player that is not the display's current one, or the current one while
        // the rate is STOPPED, is paused at its first buffering stop or seek completion; either
        // way the flag is then set, so later calls do nothing.
        if (!hasBufferedFirstChunk) {
            if (!visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer()) ||
                    visualOnVideoDisplayComponent.playbackRate != SeamlessVideoDisplayComponent.PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
            }

            hasBufferedFirstChunk = true;
        }
    }

    /**
     * Copies the raw callback arguments under "id", "param1", "param2" and "obj" so listeners of
     * "seamlessEvent" can handle IDs this class does not map.
     */
    private void seamlessEvent(int m_EventID, int m_Param1, int m_Param2, Object m_Param3, EventEmitter eventEmitter, Map<String, Object> properties) {
        properties.put("id", m_EventID);
        properties.put("param1", m_Param1);
        properties.put("param2", m_Param2);
        properties.put("obj", m_Param3);
        eventEmitter.emit("seamlessEvent", properties);
    }

    /**
     * Pure logging: writes a verbose line naming each known ID and changes no state.
     */
    private void logOther(int m_EventID, int m_Param1) {
        switch (m_EventID) {
            case 2:
                Log.v(TAG, "VOOSMP_CB_BufferStatus");
                break;
            case 11:
                Log.v(TAG, "VOOSMP_CB_VideoFrameRate");
                break;
            case 20:
                Log.v(TAG, "VOOSMP_CB_AUTHENTICATION_RESPONSE");
                break;
            case 33554447:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Recover_Success, param1 = " + m_Param1);
                break;
            case 17:
                Log.v(TAG, "VOOSMP_CB_Deblock");
                break;
            case 4113:
                Log.v(TAG, "VOOSMP_CB_BLUETOOTHHANDSET");
                break;
            case -2113929202:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param1 = " + m_Param1);
                break;
            case 33554443:
                Log.v(TAG, "VOOSMP_SRC_CB_BA_Happened, param1 = " + m_Param1);
                break;
            case 5:
                Log.v(TAG, "VOOSMP_CB_AudioStartBuff");
                break;
            case 6:
                Log.v(TAG, "VOOSMP_CB_AudioStopBuff");
                break;
            case 14:
                Log.v(TAG, "VOOSMP_CB_VideoAspectRatio");
                break;
            case -2147483632:
                Log.v(TAG, "VOOSMP_CB_CodecNotSupport");
                break;
            case 7:
                Log.v(TAG, "VOOSMP_CB_SourceBuffTime");
                break;
            case 19:
                Log.v(TAG, "VOOSMP_CB_HWDecoderStatus");
                break;
            case 8193:
                Log.v(TAG, "VOOSMP_CB_ClosedCaptionData");
                break;
            case 18:
                Log.v(TAG, "VOOSMP_CB_MediaTypeChanged");
                break;
        }
    }

}
