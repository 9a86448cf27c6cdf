/*
 * Tests that ExoMediaPlayback with an ExoPlaybackNotification posts, updates and cancels its media
 * notification, moves MediaPlaybackService into and out of the foreground, and loads poster or
 * thumbnail images as the large icon. setUp serves a generated WAV tone and PNG images from a
 * loopback HttpServer that logs each requested path. It also wires the view, playback,
 * notification and a listener that logs each post and cancel. Each test calls play, which adds a
 * video, waits for the player to be ready and then emits "play". pumpUntilPosted then waits until
 * notification ID matches a predicate, and tearDown releases the held tone bytes before destroying
 * the player and stopping the server.
 */
package com.brightcove.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brightcove.player.playback.ExoMediaPlaybackTest.pumpUntil;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.media3.common.Player;

import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The notification of an ExoMediaPlayback playing a PCM WAV file (the one format Robolectric's
 * player renders, so it counts as an Audio stream) served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlaybackNotificationTest {

    /**
     * The notification id given to the config and looked up in ShadowNotificationManager, which is
     * why report strings read like "posted 7 true".
     */
    private static final int ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Response bodies keyed by request path; a path with no entry gets a 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Every path the server received, in order, appended from server threads and read only through
     * the copy in images().
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Listener callbacks in arrival order, such as "posted 7 false" or "cancelled 7 false".
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * Keeps the tone request's last bytes unsent until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Activity activity;
    private BaseVideoView view;
    private ExoMediaPlayback playback;
    private ExoPlaybackNotification notification;

    @Before
    public void setUp() throws Exception {
        // The tone is WAV data served under an .mp4 path, and video() points every video at this
        // path.
        files.put("/tone.mp4", wav());
        files.put("/poster.png", png(64, 32));
        files.put("/thumb.png", png(16, 16));
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            // A length of -1 tells HttpServer there is no body; otherwise the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == null) return;
                // Robolectric's audio track plays whatever is loaded at once: the tone's last
                // second waits for tearDown, so playback goes on (buffering) until the test ends.
                int held = path.equals("/tone.mp4") ? 16000 : 0;
                // Flushing sends all but the held bytes before this server thread blocks on the
                // latch.
                out.write(body, 0, body.length - held);
                out.flush();
                if (held > 0) release.await();
                out.write(body, body.length - held, held);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool lets image requests be served while a thread stays blocked on the tone.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // base ends in a slash, so video() drops the leading slash of each path before appending
        // it.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BaseVideoView(activity);
        // This id comes back as the VIEW_ID extra of the notification's content intent.
        view.setId(42);
        playback = new ExoMediaPlayback(app, view.getEventEmitter());
        notification = new ExoPlaybackNotification(view);
        playback.setPlaybackNotification(notification);
        playback.setNotificationConfig(new PlaybackNotificationConfig(app)
                .setChannelId("test-channel")
                .setNotificationId(ID)
                .setNotificationListener(new BrightcoveNotificationListener() {
                    @Override
                    public void onNotificationPosted(int id, Notification n, boolean ongoing) {
                        reports.add("posted " + id + " " + ongoing);
                    }

                    @Override
                    public void onNotificationCancelled(int id, boolean dismissedByUser) {
                        reports.add("cancelled " + id + " " + dismissedByUser);
                    }
                }));
    }

    @After
    public void tearDown() {
        // Counting down first lets the blocked tone request finish writing rather than outlive the
        // test.
        release.countDown();
        playback.destroyPlayer();
        playback.setPlaybackNotification(null);
        // The image cache is static, so clearing it keeps one test's cached icons from hiding
        // requests in the next.
        PlaybackNotification.NotificationImageLoader.clearCache();
        server.stop(0);
    }

    @Test
    public void playingPostsPausingUpdatesAndStoppingCancelsTheNotification() {
        play(video("v1", "/poster.png", null));
        // A "Pause" action shows the notification is in its playing form.
        Notification posted = pumpUntilPosted(n -> actions(n).contains("Pause"));
        assertEquals("test-channel", posted.getChannelId());
        assertEquals("Tone", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A test tone", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.isVisible());
        Intent content = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), content.getComponent().getClassName());
        assertTrue(content.hasExtra(PlaybackNotification.Extras.NOTIFICATION));
        assertEquals(42, content.getIntExtra(PlaybackNotification.Extras.VIEW_ID, -1));

        view.getEventEmitter().emit("pause");
        Notification paused = pumpUntilPosted(n -> actions(n).contains("Play"));
        // Once paused, the notification is no longer ongoing, which is where the "posted 7 false"
        // report comes from.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        playback.destroyPlayer();
        assertNull(notifications().getNotification(ID));
        assertFalse(notification.isVisible());
        // Both the ongoing and the non-ongoing posts were reported, and the last report is a
        // cancel not dismissed by the user.
        assertTrue(reports.toString(), reports.contains("posted 7 true") && reports.contains("posted 7 false"));
        assertEquals("cancelled 7 false", reports.get(reports.size() - 1));
    }

    @Test
    public void serviceRunsInTheForegroundWhileTheNotificationShowsAndHandsOnTaskRemoval() {
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        ComponentName component = new ComponentName(app, MediaPlaybackService.class);
        // Binding to the service component hands back this service's own binder, so playback
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));

        play(video("v1", null, null));
        pumpUntil(() -> service.isForegroundService);
        assertEquals(component, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(ID, shadowOf(service).getLastForegroundNotificationId());

        // Removing the task should tear down the player, the notification, the foreground state,
        // the binding and the service.
        service.onTaskRemoved(new Intent());
        assertNull(playback.getPlayer());
        assertFalse(notification.isVisible());
        assertFalse(service.isForegroundService);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(component, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void posterOrThumbnailBecomesTheLargeIconCachedPerVideo() {
        Video first = video("v1", "/poster.png", "/thumb.png");
        play(first);
        Notification withPoster = pumpUntilPosted(n -> n.getLargeIcon() != null);
        // The 64x32 poster, made 256x256, then shrunk by Notification.Builder to its icon size.
        Bitmap icon = withPoster.getLargeIcon().getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        // Updates posted before the first download ends may each start one; once cached, none does.
        int fetched = images().size();
        // With both poster and thumbnail set, only the poster was requested, possibly more than
        // once before it was cached.
        assertEquals(Collections.nCopies(fetched, "/poster.png"), images());

        view.getEventEmitter().emit("pause");
        pumpUntilPosted(n -> actions(n).contains("Play") && n.getLargeIcon() != null);
        // No request after pausing: the repeated icon came from the cache.
        assertEquals(fetched, images().size());

        // The new video has id v2 and only a thumbnail, so nothing cached applies and /thumb.png
        // must be fetched.
        playback.add(video("v2", null, "/thumb.png"));
        playback.setCurrentIndex(1);
        pumpUntil(() -> images().size() > fetched);
        assertEquals("/thumb.png", images().get(fetched));
        pumpUntilPosted(n -> "Second".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                && n.getLargeIcon() != null);
    }

    @Test
    public void aVideoWithoutIdKeepsItsCachedLargeIcon() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the icon is cached before the first update ends
        // With a null id, the URL becomes "tone.mp4?null" and the name falls to "Second".
        play(video(null, "/poster.png", null));
        pumpUntilPosted(n -> n.getLargeIcon() != null);
        view.getEventEmitter().emit("pause");
        pumpUntilPosted(n -> actions(n).contains("Play") && n.getLargeIcon() != null);
    }

    private Video video(String id, String poster, String thumbnail) {
        // The query string makes each video's URL differ by id while the server path stays
        // /tone.mp4.
        Video video = Video.createVideo(base + "tone.mp4?" + id);
        video.getProperties().put("id", id);
        // Only "v1" is named "Tone"; any other id, null included, gets "Second", which the title
        // checks rely on.
        video.getProperties().put("name", "v1".equals(id) ? "Tone" : "Second");
        video.getProperties().put("description", "A test tone");
        if (poster != null) video.getProperties().put("poster", base + poster.substring(1));
        if (thumbnail != null) video.getProperties().put("thumbnail", base + thumbnail.substring(1));
        return video;
    }

    private void play(Video video) {
        playback.add(video);
        // "play" is emitted only after the player reaches STATE_READY, so it acts on a prepared
        // player.
        pumpUntil(() -> playback.getPlayer().getPlaybackState() == Player.STATE_READY);
        view.getEventEmitter().emit("play");
    }

    private List<String> images() {
        List<String> images = new ArrayList<>();
        // Iterates over a copy because server threads may still append to requests.
        for (String path : new ArrayList<>(requests)) {
            if (path.endsWith(".png")) images.add(path);
        }
        return images;
    }

    /**
     * Collects action titles such as "Pause" or "Play", which tell the playing form from the
     * paused one.
     */
    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        return titles;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification pumpUntilPosted(java.util.function.Predicate<Notification> test) {
        // getNotification(ID) stays null until the first post, so the predicate runs only on a
        // posted notification.
        pumpUntil(() -> notifications().getNotification(ID) != null && test.test(notifications().getNotification(ID)));
        return notifications().getNotification(ID);
    }


    /** A minute of 16-bit mono PCM at 8 kHz in a WAV file. */
    private static byte[] wav() {
        // 60 seconds × 8000 samples per second × 2 bytes = 960000 bytes of samples.
        int data = 60 * 8000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data, the file length minus its first 8 bytes. The fmt chunk gives
        // PCM (1), mono (1), 8000 Hz, 16000 bytes per second, 2-byte frames and 16 bits per
        // sample.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int i = 0; i < data / 2; i++) {
            // A sine with a period of 2π×4, about 25 samples or roughly 318 Hz at 8 kHz, at an
            // amplitude of 8000 out of 32767.
            b.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        return b.array();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank image of the given size; the tests depend on its dimensions, such as the
        // non-square 64x32 poster.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
