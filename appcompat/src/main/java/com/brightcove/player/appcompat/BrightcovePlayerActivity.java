package com.brightcove.player.appcompat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventLogger;
import com.brightcove.player.playback.PlaybackNotification;
import com.brightcove.player.util.LifecycleUtil;
import com.brightcove.player.view.BaseVideoView;

/**
 * A very simple activity that provides the ability to bind to a layout with a
 * {@link com.brightcove.player.view.BaseVideoView} in it.
 */
public class BrightcovePlayerActivity extends AppCompatActivity implements PlaybackNotification.OnRestorePlaybackHandler {

    public static final String TAG = BrightcovePlayerActivity.class.getSimpleName();
    protected BaseVideoView baseVideoView;
    private LifecycleUtil lifecycleUtil;
    private Bundle savedInstanceState;
    private EventLogger eventLogger;

    public BrightcovePlayerActivity() {
        super();
    }

    /**
     * Get the {@link BaseVideoView} to which this activity is bound.
     */
    public BaseVideoView getBaseVideoView() {
        return baseVideoView;
    }

    /**
     * Display the closed captioning dialog.
     */
    public void showClosedCaptioningDialog() {
        baseVideoView.getClosedCaptioningController().showCaptionsDialog();
    }

    /**
     * Trigger the enter fullscreen event on the {@link com.brightcove.player.view.BaseVideoView}
     */
    public void enterFullScreen() {
        baseVideoView.getEventEmitter().emit("enterFullScreen");
    }

    /**
     * Trigger the exit fullscreen event on the {@link com.brightcove.player.view.BaseVideoView}
     */
    public void exitFullScreen() {
        baseVideoView.getEventEmitter().emit("exitFullScreen");
    }

    /**
     * @return the {@link EventLogger}
     */
    public EventLogger getEventLogger() {
        return eventLogger;
    }

    /**
     * Construct a new lifecycle util object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may assign baseVideoView before calling super.onCreate; only then is the
        // lifecycle helper built here, and a new helper is made only when none exists or it is
        // bound to a different view.
        if (baseVideoView != null && (lifecycleUtil == null || lifecycleUtil.baseVideoView != baseVideoView)) {
            lifecycleUtil = new LifecycleUtil(baseVideoView);
            lifecycleUtil.onCreate(savedInstanceState, this);
            eventLogger = new EventLogger(baseVideoView.getEventEmitter(), true, this.getClass().getSimpleName());
        } else {
            // With no view yet, the bundle is kept so initializeLifecycleUtil can hand it to the
            // helper once setContentView finds the view.
            this.savedInstanceState = savedInstanceState;
        }
    }

    /**
     * Grab a reference to the {@link BaseVideoView} from the given layout
     *
     * @param view - The {@link View} that was passed to {@link AppCompatActivity#setContentView(View)} or
     *             {@link AppCompatActivity#setContentView(int)}.
     */
    private void initializeLifecycleUtil(View view) {
        // If a view was already bound in onCreate, the layout is not searched again.
        if (baseVideoView == null) {
            // Look for a BaseVideoView in the content view, which may itself be one
            if (view instanceof BaseVideoView) {
                baseVideoView = (BaseVideoView) view;
            } else {
                findBaseVideoView(view);
            }
            if (baseVideoView == null) {
                // Every lifecycle callback below calls lifecycleUtil without a null check, so a
                // layout without a BaseVideoView fails here rather than later.
                throw new IllegalStateException("A BaseVideoView must be wired up to the layout.");
            } else {
                lifecycleUtil = new LifecycleUtil(baseVideoView);
                lifecycleUtil.onCreate(savedInstanceState, this);
                eventLogger = new EventLogger(baseVideoView.getEventEmitter(), true, this.getClass().getSimpleName());
            }
        }
        // The bundle is dropped after first use so a later setContentView does not replay old
        // state.
        savedInstanceState = null;
    }

    /**
     * Searches the layout recursively for the first instance of a {@link BaseVideoView} and sets
     * the {@link #baseVideoView} field to that view once it is discovered.
     */
    private void findBaseVideoView(View view) {
        // Depth-first search: the first BaseVideoView found in child order wins. A match deep
        // inside an earlier child is not returned early, so a later sibling that is itself a
        // BaseVideoView can replace it.
        Log.v(TAG, "findBaseVideoView: view = " + view.getClass().getName());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child instanceof BaseVideoView) {
                    baseVideoView = (BaseVideoView) child;
                    return;
                }
                findBaseVideoView(child);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initializeLifecycleUtil(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Inflating from a resource ID returns no view, so the search starts from the activity's
        // content frame.
        initializeLifecycleUtil(findViewById(android.R.id.content));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initializeLifecycleUtil(view);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        lifecycleUtil.activityOnStart();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        lifecycleUtil.activityOnPause();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        lifecycleUtil.activityOnResume();
    }

    @Override
    protected void onRestart() {
        Log.v(TAG, "onRestart");
        super.onRestart();
        lifecycleUtil.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        lifecycleUtil.onActivityDestroyed(this);
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        lifecycleUtil.activityOnStop();
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        // The framework's state save runs only when the player emits activitySaveInstanceState, so
        // it happens after the player acts on the bundle. If that event is never emitted,
        // super.onSaveInstanceState is skipped. A new listener is added on every save.
        baseVideoView.getEventEmitter().on("activitySaveInstanceState", new EventListener() {
            @Default
            public void processEvent(Event e) {
                BrightcovePlayerActivity.super.onSaveInstanceState(bundle);
            }
        });

        // This must come after the listener is registered, since it may emit the event
        // synchronously.
        lifecycleUtil.activityOnSaveInstanceState(bundle);
    }
}
