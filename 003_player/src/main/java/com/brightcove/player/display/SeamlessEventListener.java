/*
 * Turns callbacks from one voOSBasePlayer into events on the display component's EventEmitter.
 * onEvent switches on the callback id: completion, buffering start and stop, video size, bitrate
 * changes and a set of error ids become named Brightcove events such as "completed",
 * "videoStopBuff" or "sourceNotPlayable". Any id without its own case is forwarded as a generic
 * "seamlessEvent" and then handed to logOther for verbose logging. Size and bitrate events are
 * only emitted when this listener's player is the component's current seamless player. The
 * hasBufferedFirstChunk flag lets the first qualifying buffer-stop pause the player exactly once.
 */
package com.brightcove.player.display;

import android.util.Log;

import com.brightcove.player.event.EventEmitter;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;

import java.util.HashMap;
import java.util.Map;

class SeamlessEventListener implements voOSBasePlayer.onEventListener {

    private static final String TAG = SeamlessEventListener.class.getSimpleName();

    private voOSBasePlayer visualOnPlayer;
    private SeamlessVideoDisplayComponent visualOnVideoDisplayComponent;
    /**
     * Starts false and is set true only together with the Pause() call in the buffer-stop case. If
     * the first buffer-stop comes while this player is the seamless player and already PLAYING,
     * the flag stays false and the check runs again on the next buffer-stop.
     */
    private boolean hasBufferedFirstChunk;

    /**
     * Each listener is tied to a single player instance, which is compared with
     * getSeamlessPlayer() to tell whether it is the active player or another one.
     */
    SeamlessEventListener(SeamlessVideoDisplayComponent visualOnVideoDisplayComponent, voOSBasePlayer visualOnPlayer) {
        this.visualOnVideoDisplayComponent = visualOnVideoDisplayComponent;
        this.visualOnPlayer = visualOnPlayer;
    }

    /**
     * Reports the raw callback id as "errorCode" together with the component's current video and
     * source. It only logs and emits; it neither pauses the player nor changes playbackRate.
     */
    private void onError(int errorCode) {
        Log.e(TAG, "Error seen while playing video. Error code: " + errorCode);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("video", visualOnVideoDisplayComponent.getCurrentVideo());
        props.put("source", visualOnVideoDisplayComponent.getCurrentSource());
        props.put("errorCode", errorCode);
        visualOnVideoDisplayComponent.getEventEmitter().emit("sourceNotPlayable", props);
    }

    /**
     * Normally this method is part of the listener for VisualOn player.
     * In our case, we use it to process all the player events from VisualOn.
     *
     * @param id     VisualOn event id. Important event types are broadcasted as
     *               Brightcove events.
     *               Other events will be broadcasted as SeamlessEvents
     * @param param1 see documentation for voOSBasePlayer.onEventListener
     * @param param2 see documentation for voOSBasePlayer.onEventListener
     * @param obj    see documentation for voOSBasePlayer.onEventListener
     */
    public int onEvent(int id, int param1, int param2, Object obj) {
        EventEmitter eventEmitter = visualOnVideoDisplayComponent.getEventEmitter();
        // A fresh map is built on every callback, so each emitted event carries its own
        // properties.
        Map<String, Object> props = new HashMap<String, Object>();
        switch (id) {
            /**
             * Triggered when the current player finishes playing.
             *
             * @see voOSBasePlayer.onEventListener
             */
            case 1:
                // The component is marked STOPPED before "completed" is emitted, so listeners
                // reacting to that event already see the stopped state.
                visualOnVideoDisplayComponent.playbackRate = SeamlessVideoDisplayComponent.PlaybackRate.STOPPED;
                // Position and duration are read from this listener's player, which need not be
                // the current seamless player.
                props.put("playheadPosition", visualOnPlayer.GetPos());
                props.put("duration", visualOnPlayer.GetDuration());
                props.put("video", visualOnVideoDisplayComponent.currentVideo);
                eventEmitter.emit("completed", props);
                break;

            /**
             * Triggered when video starts to buffer.
             *
             * @see voOSBasePlayer.onEventListener
             */
            case 3:
                props.put("video", visualOnVideoDisplayComponent.currentVideo);
                props.put("source", visualOnVideoDisplayComponent.currentSource);
                eventEmitter.emit("videoStartBuff", props);
                break;

            /**
             * Triggered when video stops buffering.
             * Once the first chunk finishes downloading, we pause the player.
             *
             * @see voOSBasePlayer.onEventListener
             */
            case 4:
                props.put("video", visualOnVideoDisplayComponent.currentVideo);
                props.put("source", visualOnVideoDisplayComponent.currentSource);
                eventEmitter.emit("videoStopBuff", props);
                if (!hasBufferedFirstChunk) {

                    // Forcing the playhead to stay paused if the current source
                    // is the next seamless player
                    if (!visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer()) ||
                            visualOnVideoDisplayComponent.playbackRate != SeamlessVideoDisplayComponent.PlaybackRate.PLAYING) {
                        // Pauses when this player is not the active seamless player or the
                        // component is not PLAYING. For example, a player whose first chunk
                        // finishes while another player is active is paused and marked as
                        // buffered; the active player, while playing, keeps running.
                        visualOnPlayer.Pause();
                        hasBufferedFirstChunk = true;
                    }
                }
                break;
            // VOOSMP_CB_VideoSizeChanged
            case 15:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoSizeChanged");
                // A preloading player's dimensions are ignored, so only the active player's size
                // reaches emitVideoSize, as width param1 and height param2.
                if (visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                    visualOnVideoDisplayComponent.emitVideoSize(param1, param2);
                }
                break;
            // Player and source error codes
            case -2147483636:
            case -2113929210:
            case -2113929209:
            case -2113929208:
            case -2113929207:
            case -2113929206:
            case -2113929203:
            case 33554444:
                // The callback id itself becomes the error code; param1, param2 and obj are not
                // forwarded.
                onError(id);
                break;

            // VOOSMP_SRC_CB_Adaptive_Streaming_Info
            case 33554480:
                Log.v(TAG, "VOOSMP_SRC_CB_Adaptive_Streaming_Info");
                // VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE
                if(param1 == 1) {
                    Log.v(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 = " + param2);
                    if(visualOnPlayer.equals(visualOnVideoDisplayComponent.getSeamlessPlayer())) {
                        // param2 carries the new bitrate value, which is emitted as
                        // "bitrateChanged" only for the active player.
                        props.put("bitrate", param2);
                        eventEmitter.emit("bitrateChanged", props);
                    }
                }
                break;
            default:
                // The raw id, both params and obj are passed on unchanged, so listeners can
                // interpret callbacks this class has no case for.
                props.put("id", id);
                props.put("param1", param1);
                props.put("param2", param2);
                props.put("obj", obj);
                eventEmitter.emit("seamlessEvent", props);
                logOther(id, param1);
        }
        // The result is 0 whichever branch ran, including the error cases.
        return 0;
    }

    /**
     * Only writes verbose log lines and emits nothing. Ids without a case are skipped silently,
     * and param1 is included only for the last three cases.
     */
    private void logOther(int id, int param1) {
        switch (id) {
            case 7:
                Log.v(TAG, "voOSType.VOOSMP_CB_SourceBuffTime");
                break;
            case 19:
                Log.v(TAG, "voOSType.VOOSMP_CB_HWDecoderStatus");
                break;
            case 14:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoAspectRatio");
                break;
            case -2147483632:
                Log.v(TAG, "voOSType.VOOSMP_CB_CodecNotSupport");
                break;
            case 11:
                Log.v(TAG, "voOSType.VOOSMP_CB_VideoFrameRate");
                break;
            case 17:
                Log.v(TAG, "voOSType.VOOSMP_CB_Deblock");
                break;
            case 5:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStartBuff");
                break;
            case 6:
                Log.v(TAG, "voOSType.VOOSMP_CB_AudioStopBuff");
                break;
            case 8193:
                Log.v(TAG, "voOSType.VOOSMP_CB_ClosedCaptionData");
                break;
            case 20:
                Log.v(TAG, "voOSType.VOOSMP_CB_AUTHENTICATION_RESPONSE");
                break;
            case 18:
                Log.v(TAG, "voOSType.VOOSMP_CB_MediaTypeChanged");
                break;
            case 4113:
                Log.v(TAG, "voOSType.VOOSMP_CB_BLUETOOTHHANDSET");
                break;
            case 13:
                Log.v(TAG, "voOSType.VOOSMP_CB_SeekComplete");
                break;
            case 2:
                Log.v(TAG, "voOSType.VOOSMP_CB_BufferStatus");
                break;
            case -2113929202:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param1 = " + param1);
                break;
            case 33554447:
                Log.v(TAG, "VOOSMP_SRC_CB_Download_Fail_Recover_Success, param1 = " + param1);
                break;
            case 33554443:
                Log.v(TAG, "VOOSMP_SRC_CB_BA_Happened, param1 = " + param1);
                break;
        }
    }
}
