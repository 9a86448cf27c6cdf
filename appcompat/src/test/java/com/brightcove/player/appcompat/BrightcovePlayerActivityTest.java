/*
 * Robolectric tests that drive BrightcovePlayerActivity subclasses through their lifecycle with an
 * ActivityController and read what reached the video view's emitter. Host nests its BaseVideoView
 * two frames deep behind a TextView and records every event from before super.onCreate onward.
 * PresetHost differs only in assigning the field itself. NoViewHost and RootViewHost cover a
 * layout without a video view and a layout that is nothing but the video view. The first test also
 * recreates a host from the saved bundle to check that playhead and playing state come back on the
 * next source.
 */
package com.brightcove.player.appcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.VideoUtil;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrightcovePlayerActivityTest {

    /** Finds its view two levels down in the layout given to setContentView. */
    public static class Host extends BrightcovePlayerActivity {
        final List<Event> events = new ArrayList<>();
        BaseVideoView created;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            created = new BaseVideoView(this);
            // The wildcard listener is registered before super.onCreate, so activityCreated is
            // recorded too; the expected event list in the first test starts with it.
            created.getEventEmitter().on(EventEmitterImpl.ANY_EVENT, events::add);
            // With presetView false the field stays unset and the base activity has to find the
            // view in the layout. The first test expects the same view from getBaseVideoView
            // either way.
            if (presetView()) {
                baseVideoView = created;
            }
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            FrameLayout inner = new FrameLayout(this);
            // The TextView sits ahead of the video view in the inner frame, so the view has to be
            // picked out by its type and not by its position.
            inner.addView(new TextView(this));
            inner.addView(created);
            root.addView(inner);
            setContentView(root);
        }

        boolean presetView() {
            return false;
        }

        /**
         * Keeps the recorded types that start with the prefix, in emission order. An empty prefix
         * keeps every event, so an index in the result is also an index into events, which the
         * restore check relies on.
         */
        List<String> types(String prefix) {
            List<String> types = new ArrayList<>();
            for (Event event : events) {
                if (event.getType().startsWith(prefix)) {
                    types.add(event.getType());
                }
            }
            return types;
        }
    }

    /** Assigns its view before super.onCreate. */
    public static class PresetHost extends Host {
        @Override
        boolean presetView() {
            return true;
        }
    }

    /** A layout without a BaseVideoView. */
    public static class NoViewHost extends BrightcovePlayerActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.addView(new TextView(this));
            setContentView(root);
        }
    }

    /** The BaseVideoView itself as the content view. */
    public static class RootViewHost extends BrightcovePlayerActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            setContentView(new BaseVideoView(this));
        }
    }

    @Test
    public void bindsTheViewForwardsLifecycleAndDefersTheStateSave() {
        // The same scenario runs once for a view found in the layout and once for a preset one.
        for (Class<? extends Host> type : List.of(Host.class, PresetHost.class)) {
            ActivityController<? extends Host> controller = Robolectric.buildActivity(type).setup();
            Host activity = controller.get();
            assertSame(activity.created, activity.getBaseVideoView());

            // The framework save runs inside activitySaveInstanceState, after the player wrote its state.
            List<Boolean> savedBeforeEvent = new ArrayList<>();
            activity.created.getEventEmitter().on("activitySaveInstanceState", e -> {
                Bundle b = (Bundle) e.getProperty("bundle");
                savedBeforeEvent.add(b.containsKey("android:viewHierarchyState"));
            });
            // These two events set LifecycleUtil's tracked playhead to 4200 and its playing flag
            // to true, the values its save writes into the bundle.
            activity.created.getEventEmitter().emit("progress", Collections.singletonMap("playheadPositionLong", 4200L));
            activity.created.getEventEmitter().emit("didPlay");
            Bundle bundle = new Bundle();
            // restart() produces both activityRestarted and activityStarted, which is why
            // activityStarted appears twice in the expected list.
            controller.pause().saveInstanceState(bundle).stop().restart().resume().pause().stop().destroy();
            assertEquals(List.of(false), savedBeforeEvent);
            assertTrue(bundle.containsKey("android:viewHierarchyState"));
            assertEquals(List.of("activityCreated", "activityStarted", "activityResumed", "activityPaused",
                    "activitySaveInstanceState", "activityStopped", "activityRestarted", "activityStarted",
                    "activityResumed", "activityPaused", "activityStopped", "activityDestroyed"),
                    activity.types("activity"));

            // A host recreated from that bundle seeks the next source to the playhead and plays it.
            Host restored = Robolectric.buildActivity(type).setup(bundle).get();
            // Drops the events of the recreated host's setup, so only those caused by the next
            // source are checked.
            restored.events.clear();
            // restore set a pending restore from the bundle during onCreate. On didSetSource it
            // emits seekTo, because 4200 > 0, with seekPositionLong 4200, and then play, because
            // playing was saved as true.
            restored.created.getEventEmitter().emit("didSetSource");
            List<String> after = restored.types("");
            assertTrue(after.containsAll(List.of("seekTo", "play")));
            assertEquals(4200L, restored.events.get(after.indexOf("seekTo")).getLongProperty("seekPositionLong"));
        }
    }

    @Test
    public void fullScreenAndCaptionsDialog() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        BaseVideoView view = activity.getBaseVideoView();
        // Full screen stretches the view's height to MATCH_PARENT.
        activity.enterFullScreen();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        activity.exitFullScreen();
        // The prefix "didE" matches only the enter and exit full-screen events.
        assertEquals(List.of("didEnterFullScreen", "didExitFullScreen"), activity.types("didE"));

        Video video = Video.createVideo("http://127.0.0.1/v.mp4");
        VideoUtil.addCaptions(video, Map.of("de", "http://127.0.0.1/de.vtt"));
        // The setVideo event gives the view a video with one caption track. The dialog lists that
        // track at index 0, and clicking it emits selectClosedCaptionTrack carrying that track's
        // URI as the newest event.
        view.getEventEmitter().emit("setVideo", Collections.singletonMap("video", video));
        activity.showClosedCaptioningDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(0);
        Event chosen = activity.events.get(activity.events.size() - 1);
        assertEquals("selectClosedCaptionTrack", chosen.getType());
        assertEquals("http://127.0.0.1/de.vtt", chosen.getProperty("captionUri").toString());
    }

    @Test
    public void bindsOnlyAVideoViewOfTheLayout() {
        RootViewHost root = Robolectric.buildActivity(RootViewHost.class).setup().get();
        // When the video view is the content view itself, it is bound as is, and its parent is the
        // framework's content frame.
        assertSame(root.findViewById(android.R.id.content), root.getBaseVideoView().getParent());
        try {
            // A layout with no BaseVideoView makes setup throw IllegalStateException with the
            // message checked below.
            Robolectric.buildActivity(NoViewHost.class).setup();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("A BaseVideoView must be wired up to the layout.", e.getMessage());
        }
    }
}
