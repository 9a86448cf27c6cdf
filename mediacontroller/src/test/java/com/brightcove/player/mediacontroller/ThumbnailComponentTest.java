/*
 * Drives a ThumbnailComponent end to end under Robolectric. A local HTTP server serves WebVTT
 * files and PNG images from the files map, records each requested path and answers 404 for paths
 * it lacks. setUp puts a BaseVideoView in an activity, attaches the component and records the
 * format-selection, seek and seek-configuration events it emits. The tests emit didSetVideo and
 * progress events, touch the seek bar, and wait with await, which advances the main looper and
 * also sleeps so that background loads can finish.
 */
package com.brightcove.player.mediacontroller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailComponentTest {

    /**
     * Keyed by request path, such as "/img0.png"; written by the test thread and read on the
     * server's thread, so the map is concurrent.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Also records paths answered with 404, so a test can wait until a prefetch has reached the
     * server.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private String base;
    private Activity activity;
    private BaseVideoView view;
    private ThumbnailComponent component;
    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = files.get(path);
            // A length of -1 means no response body, which is how a missing file is answered with
            // its 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body stream ends the exchange, so it runs for both 200 and 404
            // responses; otherwise the client would keep waiting.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        activity.setContentView(view);
        component = new ThumbnailComponent(view);
        component.setupPreviewThumbnailController();
        // Only these three event types are recorded, so indexes such as events.get(1) for the seek
        // depend on this list.
        for (String type : Arrays.asList("thumbnailFormatSelected", "seekTo", "seekControllerConfiguration")) {
            view.getEventEmitter().on(type, events::add);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void draggingShowsTheThumbnailForThatTimeAboveTheBarAndHidesItOnRelease() throws Exception {
        // Four 5 s cues cover 0 to 20 s. Each cue points at a PNG 10 to 13 px wide, so the width
        // of the bitmap shown tells which cue was loaded.
        StringBuilder vtt = new StringBuilder("WEBVTT\n\nNOTE four images\n\n");
        for (int i = 0; i < 4; i++) {
            files.put("/img" + i + ".png", png(10 + i));
            vtt.append(i + 1).append('\n').append(cue(i * 5000, i * 5000 + 5000, base + "/img" + i + ".png"));
        }
        files.put("/fit.vtt", vtt.toString().getBytes(UTF_8));
        PreviewThumbnailFormat fit = format("/fit.vtt", 96, 54);
        // Three formats of different sizes; the assertion expects the 96x54 one to be chosen and
        // to be the first recorded event.
        setVideo(format("/big.vtt", 320, 180), fit, format("/small.vtt", 48, 27));
        assertSame(fit, events.get(0).getProperty(ThumbnailEvent.PREVIEW_THUMBNAIL_FORMAT_SELECTOR));
        // With a duration of 20000 ms, a touch at 60 % of the track reads as about 12000 ms below.
        view.getEventEmitter().emit("progress", Map.of("durationLong", 20000L, "playheadPositionLong", 1000L));
        await(() -> requested.contains("/img3.png")); // parsed, and the images prefetched

        SeekBar bar = activity.findViewById(R.id.seek_bar);
        ThumbnailView box = ((PreviewThumbnailView) bar).getThumbnailView();
        View controlBar = activity.findViewById(R.id.brightcove_control_bar);
        assertEquals(View.INVISIBLE, box.getVisibility());
        // Touches at 60 % of the padded track: 0.6 * 20000 = 12000 ms falls in the third cue, 10
        // to 15 s, whose image is 12 px wide.
        float x = bar.getPaddingLeft() + 0.6f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        assertEquals(12000, bar.getProgress(), 100); // the thumb's offset moves it a little
        assertEquals(View.VISIBLE, box.getVisibility());
        // The box's bottom edge must sit on the control bar's top, within half a pixel.
        assertEquals(controlBar.getY(), box.getTranslationY() + box.getLayoutParams().height, 0.5f);
        // The box's centre must be at the touch x in video-view coordinates, found by adding the
        // control bar's and the bar's offsets, within 1 px.
        assertEquals(controlBar.getX() + bar.getX() + x, box.getTranslationX() + box.getLayoutParams().width / 2f, 1f);
        await(() -> bitmapWidth(box) == 12); // the cue 10-15 s

        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(View.INVISIBLE, box.getVisibility());
        // The release must seek to the bar's position, recorded as the second event after the
        // format selection.
        assertEquals((long) bar.getProgress(), events.get(1).getProperty("seekPositionLong"));
    }

    @Test
    public void longCueListsAreThinnedAndMissingOrFailingFilesGiveAnEmptyDocument() throws Exception {
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        // Writes 100 one-second cues; the document built from them is expected to hold
        // MAX_NUMBER_OF_TIMED_THUMBNAILS entries.
        for (int i = 0; i < 100; i++) {
            vtt.append(cue(i * 1000, i * 1000 + 1000, base + "/t" + i + ".png"));
        }
        files.put("/long.vtt", vtt.toString().getBytes(UTF_8));
        files.put("/broken.vtt", cue(0, 1000, base + "/t0.png").getBytes(UTF_8)); // no WEBVTT header
        List<ThumbnailDocument> documents = new ArrayList<>();
        PreviewLoader loader = DefaultPreviewLoader.createDefault(activity);
        // Wraps the default loader so every document handed to it is recorded and still forwarded,
        // which keeps previews loading.
        component.setPreviewLoader(new PreviewLoader() {
            @Override
            public void setThumbnailDocument(ThumbnailDocument thumbnailDocument) {
                documents.add(thumbnailDocument);
                loader.setThumbnailDocument(thumbnailDocument);
            }

            @Override
            public void loadPreview(ThumbnailView thumbnailView, long position, long max) {
                loader.loadPreview(thumbnailView, position, max);
            }
        });

        setVideo(format("/long.vtt", 96, 54));
        await(() -> documents.size() == 1);
        assertEquals(DefaultTimedThumbnailFilter.MAX_NUMBER_OF_TIMED_THUMBNAILS, documents.get(0).getAll().size());
        // Position 2500 is expected to fall in a slot from 2000 to 4000 ms that uses the image of
        // the cue starting at 2000.
        TimedThumbnail slot = documents.get(0).get(2500);
        assertEquals(Arrays.asList(2000L, 4000L), Arrays.asList(slot.getStartTime(), slot.getEndTime()));
        assertEquals(base + "/t2.png", slot.getThumbnailUri().toString());

        // A 404 response and a file without a WEBVTT header must each produce the shared EMPTY
        // document, checked by identity.
        setVideo(format("/missing.vtt", 96, 54));
        setVideo(format("/broken.vtt", 96, 54));
        await(() -> documents.size() == 3);
        assertSame(ThumbnailDocument.EMPTY, documents.get(1));
        assertSame(ThumbnailDocument.EMPTY, documents.get(2));
        view.getEventEmitter().emit("progress", Map.of("durationLong", 20000L, "playheadPositionLong", 0L));
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        // Half a second of main-looper time lets any pending load run; with an empty document the
        // image view must hold no bitmap, so bitmapWidth gives -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(-1, bitmapWidth(((PreviewThumbnailView) bar).getThumbnailView()));
    }

    @Test
    @Config(qualifiers = "television")
    public void onATvEachDidSetVideoAlsoEmitsTheSeekControllerConfiguration() {
        // Two didSetVideo events with no formats; each must emit its own
        // seekControllerConfiguration, and the second one's properties are compared in full.
        setVideo();
        setVideo();
        List<Event> configurations = new ArrayList<>(events);
        configurations.removeIf(event -> !event.getType().equals("seekControllerConfiguration"));
        assertEquals(2, configurations.size());
        assertEquals(Map.of("seekDefault", 3000, "seekDefaultLong", 3000, "seekPercentage", 1,
                "seekOnHoldWaitTime", 1000, "seekOnHoldUpdateFreq", 100), configurations.get(1).properties);
    }

    @Test
    public void recreatedComponentsShareOneImageLoaderSoNoDispatcherThreadsPileUp() {
        // Counts threads named Picasso-Dispatcher before and after three more components are
        // built; the count must not change.
        long before = picassoDispatcherThreads();
        for (int i = 0; i < 3; i++) {
            new ThumbnailComponent(view);
        }
        assertEquals(before, picassoDispatcherThreads());
    }

    @Test
    public void attachingThePreviewAgainWithoutResetKeepsTheThumbnailInItsParentAndShowsIt() {
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        PreviewThumbnailView preview = (PreviewThumbnailView) bar;
        // setUp has already attached the preview once. Attaching it again to the same parent must
        // keep the box a child of the video view, and a touch must still show it.
        preview.attachPreviewFrameLayout(view, activity.findViewById(R.id.brightcove_control_bar));
        ThumbnailView box = preview.getThumbnailView();
        assertSame(view, box.getParent());
        view.getEventEmitter().emit("progress", Map.of("durationLong", 20000L, "playheadPositionLong", 0L));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    /**
     * Each call builds a new Video at a fixed URL with the given formats in order; with no
     * arguments the video has no thumbnail sources.
     */
    private void setVideo(PreviewThumbnailFormat... formats) {
        Video video = Video.createVideo(base + "/video.mp4");
        video.getPreviewThumbnailSources().addAll(Arrays.asList(formats));
        view.getEventEmitter().emit("didSetVideo", Collections.singletonMap("video", video));
    }

    private PreviewThumbnailFormat format(String path, int width, int height) {
        return new PreviewThumbnailFormat(Uri.parse(base + path), width, height);
    }

    private static String cue(long start, long end, String url) {
        // Example: cue(5000, 10000, u) gives "00:05.000 --> 00:10.000 align:start", then u, then a
        // blank line that ends the cue.
        return time(start) + " --> " + time(end) + " align:start\n" + url + "\n\n";
    }

    private static String time(long ms) {
        // Minutes are not wrapped at 60, so 61000 ms gives "01:01.000" and times past an hour keep
        // growing the minutes field.
        return String.format("%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The height is fixed at 9 and only the width varies, so the width alone identifies the
        // image.
        ImageIO.write(new BufferedImage(width, 9, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static int bitmapWidth(ThumbnailView box) {
        // Gives -1 when the image view has no drawable or a drawable that is not a bitmap, for
        // example before any preview has loaded.
        return box.getImageView().getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) box.getImageView().getDrawable()).getBitmap().getWidth() : -1;
    }

    private static long picassoDispatcherThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Picasso-Dispatcher")).count();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 400 rounds of 50 ms of looper time plus a real 20 ms sleep, about 8 s of
        // sleeping in all, and lets the server and loader threads run between rounds; the
        // assertion after the loop fails if the condition never came true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
