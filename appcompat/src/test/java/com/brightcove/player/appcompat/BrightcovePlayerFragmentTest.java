/*
 * Robolectric test that adds a BrightcovePlayerFragment subclass to a plain AppCompatActivity and
 * drives the host through pause, save, stop and destroy. It checks the order of the fragment
 * events forwarded to the view's emitter, with the full-screen events in between. It also checks
 * that nothing is heard after fragmentDestroyedView, not even the test's own listeners.
 */
package com.brightcove.player.appcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrightcovePlayerFragmentTest {

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme set before super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    public static class PlayerFragment extends BrightcovePlayerFragment {
        final List<String> events = new ArrayList<>();
        BaseVideoView created;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(requireContext());
            created = new BaseVideoView(requireContext());
            created.getEventEmitter().on(EventEmitterImpl.ANY_EVENT, e -> events.add(e.getType()));
            // Typed listeners run before wildcard ones, and the fragment's own one removes them all.
            created.getEventEmitter().on("fragmentDestroyedView", e -> events.add(e.getType()));
            root.addView(created);
            // The field is assigned before super.onCreateView runs. The method returns its own
            // root frame, and the super call's result is discarded.
            baseVideoView = created;
            super.onCreateView(inflater, container, savedInstanceState);
            return root;
        }
    }

    @Test
    public void forwardsLifecycleAndClearsTheEmitterWhenItsViewIsDestroyed() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        PlayerFragment fragment = new PlayerFragment();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertSame(fragment.created, fragment.getBaseVideoView());

        fragment.enterFullScreen();
        fragment.exitFullScreen();
        // Destroying the host takes the fragment through its save, its stop and the destruction of
        // its view.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Emitted after the view was destroyed, this event must not be recorded, because all
        // listeners were removed.
        fragment.created.getEventEmitter().emit("fragmentStarted");

        List<String> seen = new ArrayList<>();
        for (String type : fragment.events) {
            // Keeps the fragment lifecycle events plus the didEnter/didExit full-screen pair, in
            // order.
            if (type.startsWith("fragment") || type.startsWith("didE")) {
                seen.add(type);
            }
        }
        // Nothing after fragmentDestroyedView: the fragment removed every listener, the test's too.
        assertEquals(List.of("fragmentCreatedView", "fragmentActivityCreated", "fragmentViewStateRestored",
                "fragmentStarted", "fragmentResumed", "didEnterFullScreen", "didExitFullScreen", "fragmentPaused",
                "fragmentSaveInstanceState", "fragmentStopped", "fragmentDestroyedView"), seen);
    }
}
