/*
 * Ties a fragment's lifecycle to a BaseVideoView that a subclass assigns before onCreateView runs.
 * onCreateView wraps that view in a LifecycleUtil and an EventLogger. Each later lifecycle
 * override calls the base Fragment method first, then forwards to the matching LifecycleUtil
 * method. Saving state and tearing down the view go through listeners on the view's event emitter,
 * which carry out the deferred work only when the matching event is emitted.
 */
package com.brightcove.player.appcompat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventLogger;
import com.brightcove.player.util.LifecycleUtil;
import com.brightcove.player.view.BaseVideoView;

/**
 * A very simple fragment that provides the ability to bind to a layout with a
 * {@link com.brightcove.player.view.BaseVideoView} in it.
 */
public class BrightcovePlayerFragment extends Fragment {

    public static final String TAG = BrightcovePlayerFragment.class.getSimpleName();

    /**
     * A subclass must set this before super.onCreateView runs; otherwise that method throws.
     */
    protected BaseVideoView baseVideoView;

    /**
     * Built in onCreateView, and every later lifecycle override uses it without a null check, so
     * those callbacks need onCreateView to have run first.
     */
    private LifecycleUtil lifecycleUtil;
    private EventLogger eventLogger;

    public BrightcovePlayerFragment() {
        super();
    }

    /**
     * Get the {@link BaseVideoView} to which this fragment is bound.
     */
    public BaseVideoView getBaseVideoView() {
        return baseVideoView;
    }

    /**
     * Trigger the enter fullscreen event on the {@link BaseVideoView}
     */
    public void enterFullScreen() {
        baseVideoView.getEventEmitter().emit("enterFullScreen");
    }

    /**
     * Trigger the exit fullscreen event on the {@link BaseVideoView}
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        lifecycleUtil.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView: container = " + container);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A new LifecycleUtil and EventLogger are built on each call, replacing any from an
        // earlier view creation.
        if (baseVideoView != null) {
            lifecycleUtil = new LifecycleUtil(baseVideoView);
            lifecycleUtil.onCreateView(savedInstanceState, this);
            eventLogger = new EventLogger(baseVideoView.getEventEmitter(), true, this.getClass().getSimpleName());
        } else {
            throw new IllegalStateException("baseVideoView must be assigned before calling onCreateView().");
        }
        return view;
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        lifecycleUtil.fragmentOnStart();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        lifecycleUtil.fragmentOnPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        lifecycleUtil.fragmentOnResume();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        lifecycleUtil.fragmentOnDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
        // Registered before lifecycleUtil.onDestroyView so that a "fragmentDestroyedView" event
        // emitted during that call is caught; the handler then calls off() on the emitter.
        baseVideoView.getEventEmitter().on("fragmentDestroyedView", new EventListener() {
            @Default
            public void processEvent(Event e) {
                baseVideoView.getEventEmitter().off();
            }
        });
        lifecycleUtil.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach");
        super.onDetach();
        lifecycleUtil.onDetach();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
        lifecycleUtil.fragmentOnStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        Log.v(TAG, "onSaveInstanceState");

        // The base Fragment's state is written into the bundle only when a
        // "fragmentSaveInstanceState" event reaches this listener, not directly in this method.
        baseVideoView.getEventEmitter().on("fragmentSaveInstanceState", new EventListener() {
            @Default
            public void processEvent(Event e) {
                BrightcovePlayerFragment.super.onSaveInstanceState(bundle);
            }
        });

        // Runs after the listener is registered so that an event emitted during this call triggers
        // the deferred base save.
        lifecycleUtil.fragmentOnSaveInstanceState(bundle);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.v(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
        lifecycleUtil.onViewStateRestored(savedInstanceState);
    }
}
