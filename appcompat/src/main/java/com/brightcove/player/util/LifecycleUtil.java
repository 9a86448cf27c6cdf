package com.brightcove.player.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes the lifecycle of the activity or fragment hosting a {@link BaseVideoView} to the view's
 * emitter as events, and carries the playhead and the playing state across a recreation of the
 * host through its saved instance state.
 * <p>
 * Every event is emitted synchronously on the calling (main) thread, so the host's listeners for
 * the save and destroyed-view events have run when a call returns.
 */
public class LifecycleUtil {

    /**
     * Both keys carry the full class name as a prefix, which keeps them apart from the framework's
     * own keys in the host's bundle.
     */
    static final String PLAYHEAD_POSITION = "com.brightcove.player.util.LifecycleUtil.playheadPosition";
    static final String PLAYING = "com.brightcove.player.util.LifecycleUtil.playing";

    /**
     * Public so the activity can compare it and decide whether a new helper is needed for a
     * different view.
     */
    public BaseVideoView baseVideoView;

    private final EventEmitter eventEmitter;
    /**
     * Last known playhead, taken from progress, didSeekTo and didPause. This is what save writes
     * out.
     */
    private long playheadPosition;
    private boolean playing;
    /**
     * Set by restore. It is cleared by the first didSetSource or by onDestroyView, so a restored
     * state is applied at most once.
     */
    private boolean restorePending;

    public LifecycleUtil(BaseVideoView baseVideoView) {
        this.baseVideoView = baseVideoView;
        eventEmitter = baseVideoView.getEventEmitter();
        // Every new helper adds another set of listeners to the same emitter.
        eventEmitter.on("progress", this::trackPlayhead);
        eventEmitter.on("didSeekTo", this::trackPlayhead);
        eventEmitter.on("didPlay", event -> playing = true);
        // A pause also records the playhead, so a save made while paused holds the paused
        // position.
        eventEmitter.on("didPause", event -> {
            playing = false;
            trackPlayhead(event);
        });
        eventEmitter.on("didStop", event -> playing = false);
        // After completion, playing is false, so a host restored from this state seeks but does
        // not start playback.
        eventEmitter.on("completed", event -> playing = false);
        // A restored state is applied to the first source opened after the host came back.
        eventEmitter.on("didSetSource", event -> applyRestoredState());
    }

    // Activity lifecycle

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        // Restore runs before the emit. A listener that sets a source during activityCreated then
        // already finds restorePending set.
        restore(savedInstanceState);
        emit("activityCreated", savedInstanceState);
    }

    public void activityOnStart() {
        emit("activityStarted", null);
    }

    public void activityOnResume() {
        emit("activityResumed", null);
    }

    public void activityOnPause() {
        emit("activityPaused", null);
    }

    public void activityOnStop() {
        emit("activityStopped", null);
    }

    public void onRestart() {
        emit("activityRestarted", null);
    }

    public void onActivityDestroyed(Activity activity) {
        emit("activityDestroyed", null);
    }

    /**
     * Writes the player state into the bundle, then emits activitySaveInstanceState, on which the
     * activity runs its own state save.
     */
    public void activityOnSaveInstanceState(Bundle bundle) {
        save(bundle);
        emit("activitySaveInstanceState", bundle);
    }

    // Fragment lifecycle

    public void onCreateView(Bundle savedInstanceState, Fragment fragment) {
        restore(savedInstanceState);
        emit("fragmentCreatedView", savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        emit("fragmentActivityCreated", savedInstanceState);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        // Reads the bundle again. With the same keys the values repeat, and restorePending is set
        // again even if a source was opened in between.
        restore(savedInstanceState);
        emit("fragmentViewStateRestored", savedInstanceState);
    }

    public void fragmentOnStart() {
        emit("fragmentStarted", null);
    }

    public void fragmentOnResume() {
        emit("fragmentResumed", null);
    }

    public void fragmentOnPause() {
        emit("fragmentPaused", null);
    }

    public void fragmentOnStop() {
        emit("fragmentStopped", null);
    }

    public void fragmentOnDestroy() {
        emit("fragmentDestroyed", null);
    }

    /**
     * Emits fragmentDestroyedView; the fragment clears the emitter's listeners on it, so a state
     * restore still waiting for a source is dropped first.
     */
    public void onDestroyView() {
        restorePending = false;
        emit("fragmentDestroyedView", null);
    }

    public void onDetach() {
        emit("fragmentDetached", null);
    }

    /**
     * Writes the player state into the bundle, then emits fragmentSaveInstanceState, on which the
     * fragment runs its own state save.
     */
    public void fragmentOnSaveInstanceState(Bundle bundle) {
        save(bundle);
        emit("fragmentSaveInstanceState", bundle);
    }

    private void trackPlayhead(Event event) {
        // The long key wins when both are present. For example, playheadPositionLong 4200 gives
        // 4200 whatever playheadPosition holds.
        playheadPosition = event.properties.containsKey("playheadPositionLong")
                ? event.getLongProperty("playheadPositionLong")
                : event.getLongProperty("playheadPosition");
    }

    private void save(Bundle bundle) {
        // A null bundle writes nothing.
        if (bundle != null) {
            bundle.putLong(PLAYHEAD_POSITION, playheadPosition);
            bundle.putBoolean(PLAYING, playing);
        }
    }

    private void restore(Bundle savedInstanceState) {
        // A bundle without the playhead key leaves the current fields as they are and schedules no
        // restore.
        if (savedInstanceState != null && savedInstanceState.containsKey(PLAYHEAD_POSITION)) {
            playheadPosition = savedInstanceState.getLong(PLAYHEAD_POSITION);
            playing = savedInstanceState.getBoolean(PLAYING);
            restorePending = true;
        }
    }

    private void applyRestoredState() {
        if (!restorePending) {
            return;
        }
        restorePending = false;
        // A playhead of 0 sends no seek; only play is emitted, and only if the saved state was
        // playing.
        if (playheadPosition > 0) {
            Map<String, Object> properties = new HashMap<>();
            // Both keys carry the same value, matching the two keys trackPlayhead reads.
            properties.put("seekPosition", playheadPosition);
            properties.put("seekPositionLong", playheadPosition);
            eventEmitter.emit("seekTo", properties);
        }
        if (playing) {
            eventEmitter.emit("play");
        }
    }

    private void emit(String type, Bundle bundle) {
        // A null bundle gives listeners an empty map with no "bundle" entry.
        Map<String, Object> properties = new HashMap<>();
        if (bundle != null) {
            properties.put("bundle", bundle);
        }
        eventEmitter.emit(type, properties);
    }
}
