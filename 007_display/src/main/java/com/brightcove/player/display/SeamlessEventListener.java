/*
 * Receives callback events from one VisualOn player and turns them into EventEmitter events on the
 * shared SeamlessVideoDisplayComponent. Each listener is bound to one player, and size, prepared
 * and bitrate events are acted on only when that player is the component's current seamless
 * player. Error codes become a sourceNotPlayable event, and playback end sets the component's rate
 * to STOPPED and emits completed. Events with no case of their own are re-emitted as a generic
 * seamlessEvent. A one-time check after the first buffer or seek pauses players that should not be
 * playing yet.
 */
package com.brightcove.player.display;

import android.util.Log;

import com.brightcove.player.event.EventEmitter;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;

import java.util.HashMap;
import java.util.Map;

class SeamlessEventListener implements voOSBasePlayer.onEventListener {

    private static final String TAG = SeamlessEventListener.class
            .getSimpleName();

    /**
     * Shared display component: the listener reads its current player, video, source and playback
     * rate, and writes the rate when playback completes.
     */
    private SeamlessVideoDisplayComponent visualOnVideoDisplayComponent;

    /**
     * The player this listener reads position and duration from, pauses and starts. It is compared
     * against the component's current seamless player to tell the active player from the others.
     */
    private voOSBasePlayer visualOnPlayer;

    /**
     * Starts false and is set true once, so the pause check in checkForFirstChunk runs at most
     * once per listener; volatile makes that write visible to any thread that reads it later.
     */
    private volatile boolean hasBufferedFirstChunk;

    SeamlessEventListener(SeamlessVideoDisplayComponent visualOnVideoDisplayComponent,
            voOSBasePlayer visualOnPlayer) {
        this.visualOnVideoDisplayComponent = visualOnVideoDisplayComponent;
        this.visualOnPlayer = visualOnPlayer;
    }

    /**
     * Reports the code through sourceNotPlayable together with the component's current video and
     * source; nothing here stops or resets the player.
     */
    private void onError(int errorCode) {
        Log.e(TAG, "Error seen while playing video. Error code: " + errorCode);

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video",
                visualOnVideoDisplayComponent.getCurrentVideo());
        properties.put("source",
                visualOnVideoDisplayComponent.getCurrentSource());
        properties.put("errorCode", errorCode);
        visualOnVideoDisplayComponent.getEventEmitter().emit(
                "sourceNotPlayable", properties);
    }

    @Override
    public int onEvent(int eventType, int param1, int param2, Object obj) {
        EventEmitter eventEmitter = visualOnVideoDisplayComponent
                .getEventEmitter();
        // A fresh map for each event, filled by whichever case runs; cases that emit nothing leave
        // it unused.
        Map<String, Object> properties = new HashMap<String, Object>();
        switch (eventType) {
        // Each of these codes is treated as a playback error, and the event type itself is
        // reported as errorCode.
        case -2147483636:
        case -2113929210:
        case -2113929209:
        case -2113929208:
        case -2113929207:
        case -2113929206:
        case -2113929203:
        case 33554444:
            onError(eventType);
            break;

        case 1:
            // The rate is set before completed is emitted, so handlers of that event already see
            // STOPPED; position and duration come from this listener's player.
            visualOnVideoDisplayComponent.playbackRate = SeamlessVideoDisplayComponent.PlaybackRate.STOPPED;

            properties.put(
                    "playheadPosition",
                    visualOnPlayer.GetPos());
            properties.put("duration", visualOnPlayer.GetDuration());
            properties.put("video", visualOnVideoDisplayComponent.currentVideo);
            eventEmitter.emit("completed", properties);
            break;

        case 3:
            properties.put("video", visualOnVideoDisplayComponent.currentVideo);
            properties.put("source", visualOnVideoDisplayComponent.currentSource);
            eventEmitter.emit("videoStartBuff", properties);
            break;

        case 4:
            properties
                    .put("video", visualOnVideoDisplayComponent.currentVideo);
            properties.put("source",
                    visualOnVideoDisplayComponent.currentSource);
            eventEmitter.emit("videoStopBuff", properties);
            // The end of buffering is one of two points, with a finished seek, that can trigger
            // the one-time first-chunk pause.
            checkForFirstChunk();
            break;

        case 15:
            Log.v(TAG, "voOSType.VOOSMP_CB_VideoSizeChanged");
            // Size changes from any player other than the current one are only logged.
            if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                visualOnVideoDisplayComponent.emitVideoSize(param1, param2);
            }
            break;

        case 13:
            Log.v(TAG, "voOSType.VOOSMP_CB_SeekComplete");
            checkForFirstChunk();
            // A finished seek also goes out as a generic seamlessEvent; the map is still empty
            // until seamlessEvent fills it.
            seamlessEvent(eventType, param1, param2, obj, eventEmitter, properties);
            break;

        case 33554448:
            // Only the current seamless player reports being prepared, but
            // every player starts playing once its source is open.
            if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                visualOnVideoDisplayComponent.onPrepared();
            }
            // Play is called for this listener's own player, not the current one, so a player that
            // is not current starts too and may then be paused by checkForFirstChunk once its
            // first chunk is buffered.
            visualOnVideoDisplayComponent.play(visualOnPlayer, 0, true);
            break;

        case 33554480:
            Log.v(TAG, "VOOSMP_SRC_CB_Adaptive_Streaming_Info");
            // Only a param1 of 1 is handled, with the new bitrate in param2; other kinds of
            // streaming info are dropped after the first log line.
            if (param1 == 1) {
                Log.v(TAG,
                        "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 = "
                                + param2);
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    properties.put("bitrate", param2);
                    eventEmitter.emit("bitrateChanged", properties);
                }
            }
            break;

        default:
            // Events matched by no case above are re-emitted whole as seamlessEvent and then
            // logged, so emitter listeners still receive them.
            seamlessEvent(eventType, param1, param2, obj, eventEmitter, properties);
            logOther(eventType, param1);
            break;
        }

        // The result is 0 for every event type.
        return 0;
    }

    /**
     * Runs on the first stop-buffer or seek-complete event, whichever comes first. For example, a
     * player that is not current is always paused, while the current player keeps running only if
     * the rate is PLAYING.
     */
    private void checkForFirstChunk() {
        // Once the first chunk is buffered, pause the player unless it is the
        // current seamless player and playback is under way.
        if (!hasBufferedFirstChunk) {
            if (!visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())
                || visualOnVideoDisplayComponent.playbackRate != SeamlessVideoDisplayComponent.PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
            }
            // Set even when no pause happened, so later buffers and seeks never pause this player
            // again.
            hasBufferedFirstChunk = true;
        }
    }

    /**
     * Packs the raw callback values into the given map and emits them unchanged, so receivers must
     * interpret the numeric id themselves.
     */
    private void seamlessEvent(int eventType, int param1, int param2, Object obj,
                               EventEmitter eventEmitter, Map<String, Object> properties) {
        properties.put("id", eventType);
        properties.put("param1", param1);
        properties.put("param2", param2);
        properties.put("obj", obj);
        eventEmitter.emit("seamlessEvent", properties);
    }

    /**
     * Only writes verbose logs for known codes and does nothing for the rest; it changes no state
     * and emits no event.
     */
    private void logOther(int eventType, int param1) {
        switch (eventType) {
            case -2147483632:
                Log.v(TAG, "voOSType.VOOSMP_CB_CodecNotSupport");
                break;

            case -2113929202:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param1 = " + param1);
                break;

            case 2:
                Log.v(TAG, "voOSType.VOOSMP_CB_BufferStatus");
                break;

            case 5:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStartBuff");
                break;

            case 6:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStopBuff");
                break;

            case 7:
                Log.v(TAG, "voOSType.VOOSMP_CB_SourceBuffTime");
                break;

            case 11:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoFrameRate");
                break;

            case 14:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoAspectRatio");
                break;

            case 17:
                Log.v(TAG, "voOSType.VOOSMP_CB_Deblock");
                break;

            case 18:
                Log.v(TAG, "voOSType.VOOSMP_CB_MediaTypeChanged");
                break;

            case 19:
                Log.v(TAG, "voOSType.VOOSMP_CB_HWDecoderStatus");
                break;

            case 20:
                Log.v(TAG, "voOSType.VOOSMP_CB_AUTHENTICATION_RESPONSE");
                break;

            case 4113:
                Log.v(TAG, "voOSType.VOOSMP_CB_BLUETOOTHHANDSET");
                break;

            case 8193:
                Log.v(TAG, "voOSType.VOOSMP_CB_ClosedCaptionData");
                break;

            case 33554443:
                Log.v(TAG, "VOOSMP_SRC_CB_BA_Happened, param1 = " + param1);
                break;

            case 33554447:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Recover_Success, param1 = " + param1);
                break;

            default: // Other type of event not processed
                break;
        }
    }
}
