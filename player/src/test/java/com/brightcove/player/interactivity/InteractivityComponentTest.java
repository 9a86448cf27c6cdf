/*
 * Drives an InteractivityComponent attached to a BaseVideoView only by emitting player events
 * (video size, progress, ad breaks, full screen, rotation, new video). Each test then checks which
 * annotation overlays are attached, where they sit, and what seeks, intents, listener callbacks
 * and analytics events follow. setUp fixes a 1280x720 video size and records every seekTo position
 * and listener call into lists that the assertions read in order. Annotations come from the
 * bundled project.json through annotations(), and progress() is the only clock the component sees.
 */
package com.brightcove.player.interactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brightcove.player.analytics.AnalyticsData;
import com.brightcove.player.analytics.InteractivityAnalytics;
import com.brightcove.player.interactivity.models.Annotation;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InteractivityComponentTest {

    /**
     * Its 200000 ms duration matches the durationLong sent by progress(), so percentage-based
     * start and end times resolve against 200 s.
     */
    private static final Video VIDEO = new Video(Map.of("duration", 200000L), null);

    /**
     * Listener calls in arrival order, each as "<kind> <annotation id>", so assertions can check
     * both which callbacks fired and their sequence.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Positions from every seekTo event the component emits, accumulated across a whole test.
     */
    private final List<Long> seeks = new ArrayList<>();
    private Activity activity;
    private BaseVideoView view;
    private InteractivityComponent component;

    /** The viewer API's sample project, as served to the fetch test. */
    public static String fixture() throws IOException {
        // Loaded from this package's test resources; it is public so the network test can serve
        // the same project over HTTP.
        try (InputStream in = InteractivityComponentTest.class.getResourceAsStream("project.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<Annotation> annotations(String json) {
        // Walks result.data.annotations of the viewer API response and lets Gson build the list;
        // the TypeToken carries the List<Annotation> element type that a plain Class cannot.
        return new Gson().fromJson(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("result")
                .getAsJsonObject("data").get("annotations"), new TypeToken<List<Annotation>>() {}.getType());
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        component = new InteractivityComponent(view);
        // Sent before any progress so the component knows the 1280x720 frame that annotation
        // positions and sizes are scaled against.
        view.getEventEmitter().emit("videoSizeKnown", Map.of("width", 1280, "height", 720));
        view.getEventEmitter().on("seekTo", e -> seeks.add(e.getLongProperty("seekPositionLong")));
        component.setAnnotationsListener(new AnnotationsListener() {
            public void onAnnotationDisplayed(Annotation a) { seen.add("displayed " + a.getId()); }
            public void onAnnotationRemoved(Annotation a) { seen.add("removed " + a.getId()); }
            public void onAnnotationTapped(Annotation a) { seen.add("tapped " + a.getId()); }
            public void onJumpToVideoTime(Annotation a) { seen.add("jump " + a.getId()); }
            public void onOpenURL(Annotation a) { seen.add("openURL " + a.getId()); }
        });
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(activity).build());
        } catch (IllegalStateException alreadySet) {
            // statics outlive a test in the same sandbox
        }
    }

    /**
     * Each call is one playhead sample; moving the value forward or backward is how tests enter
     * and leave annotation time ranges.
     */
    private void progress(long position) {
        view.getEventEmitter().emit("progress",
                Map.of("playheadPositionLong", position, "durationLong", 200000L, "video", VIDEO));
    }

    private View shown(String id) {
        // Overlays are tagged with their annotation id, so null here means that annotation is not
        // on screen.
        return view.findViewWithTag(id);
    }

    @Test
    public void showsEachAnnotationWhileProgressIsInItsRange() throws IOException {
        component.setAnnotations(annotations(fixture()));
        progress(3000);
        TextView text = (TextView) shown("ann-text");
        assertEquals("Hello", text.getText().toString());
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        // 256 is 20 % of the 1280 width and 72 is 10 % of the 720 height set in setUp.
        assertEquals(256, place.leftMargin);
        assertEquals(72, place.topMargin);
        View hot = shown("ann-hot");
        // 128 x 72 is 10 % of each side of the 1280x720 frame.
        assertEquals(128, hot.getLayoutParams().width);
        assertEquals(72, hot.getLayoutParams().height);
        assertNull(shown("ann-img"));

        progress(30500);
        assertNull(shown("ann-text"));
        assertNotNull(shown("ann-time"));
        // Only displaying ann-time, with no tap, already produced this seek.
        assertEquals(List.of(92500L), seeks);

        progress(60000); // 25 % of 200 s
        assertTrue(shown("ann-img") instanceof ImageView);
        assertNull(shown("ann-time"));

        progress(200500); // infinite ends with the video, 100 % starts later
        assertNull(shown("ann-hot"));
        assertNotNull(shown("ann-img"));
        // Going back to 1 s, before its start, removes the image again.
        progress(1000);
        assertNull(shown("ann-img"));
    }

    @Test
    public void tapSeeksOpensTheLinkAndReports() throws IOException {
        List<AnalyticsData> analytics = new ArrayList<>();
        view.getEventEmitter().on(InteractivityAnalytics.EVENT_NAME,
                e -> analytics.add((AnalyticsData) e.getProperty(InteractivityAnalytics.DATA)));
        component.setAnnotations(annotations(fixture()));
        progress(3000);
        // Only the callbacks from display are in the list before it is cleared, so the tap
        // assertions below see nothing but the tap's own effects.
        assertEquals(List.of("displayed ann-text", "displayed ann-hot"), seen);
        seen.clear();
        analytics.clear();

        shown("ann-text").performClick();
        assertEquals(List.of(10000L), seeks);
        // Robolectric records the started activity instead of launching a browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
        assertEquals(List.of("jump ann-text", "openURL ann-text", "tapped ann-text"), seen);
        List<String> names = new ArrayList<>();
        analytics.forEach(data -> names.add(data.getName()));
        // One tap fans out into four analytics events, the seek first and the tap report last.
        assertEquals(List.of("Seek", "Jump To Video Time", "Open URL", "Annotation Tapped"), names);
        // The last event, "Annotation Tapped", carries both the annotation's id and its link.
        assertEquals("ann-text", analytics.get(3).getProperties().getAnnotationUUID());
        assertEquals("https://example.com/", analytics.get(3).getProperties().getHref());

        progress(60000);
        shown("ann-img").performClick(); // "#id=ann-text": that annotation's start
        // The new seek is appended after the 10000 from the first tap.
        assertEquals(List.of(10000L, 2000L), seeks);
    }

    @Test
    public void jumpToAnUnknownIdSeeksToTheStart() throws IOException {
        // Pointing the image's jump link at an id that no annotation has.
        component.setAnnotations(annotations(fixture().replace("#id=ann-text", "#id=gone")));
        progress(60000);
        shown("ann-img").performClick();
        assertEquals(List.of(0L), seeks);
    }

    @Test
    public void preconditionsAdsFullScreenAndNewVideoKeepOverlaysRight() throws IOException {
        // Injects a "quiz" precondition into ann-text only, so ann-hot serves as the unaffected
        // control.
        component.setAnnotations(annotations(
                fixture().replace("{\"id\":\"ann-text\",", "{\"id\":\"ann-text\",\"precondition\":\"quiz\",")));
        component.enablePrecondition("quiz");
        progress(3000);
        assertNull(shown("ann-text"));
        assertNotNull(shown("ann-hot"));
        progress(8000);
        // The upper-case name still clears "quiz", so precondition names match without regard to
        // case.
        component.disablePrecondition("QUIZ");
        progress(3000);
        assertNotNull(shown("ann-text"));

        // An ad break takes every overlay down at once, whatever the playhead.
        view.getEventEmitter().emit("adBreakStarted");
        assertNull(shown("ann-text"));
        assertNull(shown("ann-hot"));
        progress(12000);
        // After the break, progress is read as stitched time: the 15 s ad is subtracted from later
        // playhead values.
        view.getEventEmitter().emit("adBreakCompleted", Map.of("stitchedPosition", 10000L, "durationLong", 15000L));
        assertNotNull(shown("ann-hot"));
        // 20000 minus the 15000 ms ad gives 5000 ms of content, inside ann-text's range as at 3 s.
        progress(20000); // 5 s of content once the 15 s ad is taken off
        assertNotNull(shown("ann-text"));

        view.getEventEmitter().emit("enterFullScreen");
        FrameLayout container = (FrameLayout) shown("ann-text").getParent();
        // In full screen both visible overlays share one FrameLayout sized to the 1280x720 video
        // and centred.
        assertEquals(2, container.getChildCount());
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(1280, frame.width);
        assertEquals(720, frame.height);
        assertEquals(Gravity.CENTER, frame.gravity);

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.getEventEmitter().emit("configurationChanged", Map.of("configuration", rotated));
        seen.clear();
        // The rebuild after rotation runs on the main looper, so it happens only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Every overlay is removed and then displayed again, ann-hot before ann-text both times.
        assertEquals(List.of("removed ann-hot", "removed ann-text", "displayed ann-hot", "displayed ann-text"), seen);
        assertNotNull(shown("ann-text"));

        view.getEventEmitter().emit("didSetVideo");
        view.getEventEmitter().emit("exitFullScreen");
        assertNull(shown("ann-text"));
        assertNull(shown("ann-hot"));
        component.setAnnotations(annotations(fixture()));
        // With the new video, 20000 is plain content time again, outside ann-text's range, so only
        // ann-hot shows.
        progress(20000); // the old video's ad no longer counts
        assertNull(shown("ann-text"));
        assertNotNull(shown("ann-hot"));
    }
}
