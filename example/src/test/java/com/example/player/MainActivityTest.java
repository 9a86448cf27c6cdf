/*
 * End-to-end Robolectric test that serves a short PCM WAV from a local HTTP server and starts
 * MainActivity with its URL. It then waits for the player to be ready, plays, waits for the
 * playback notification, and checks shouldRestorePlayback against three intents. pumpUntil
 * advances the main looper in steps so that work posted by the player and its loading threads can
 * finish.
 */
package com.example.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brightcove.player.playback.ExoMediaPlayback;
import com.brightcove.player.playback.PlaybackNotification;
import com.brightcove.player.view.BaseVideoView;
import androidx.media3.common.Player;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void playsTheVideoOfItsIntentWithItsComponentsAndANotificationThatRestoresIt() throws Exception {
        // Robolectric has no decoders but renders PCM, so a progressive source of WAV audio stands for a video.
        int size = 10 * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The standard WAV header: RIFF size 36 + size, a 16-byte fmt chunk, format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits per sample, then
        // the data chunk length.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(size);
        // Port 0 lets the system pick a free port, which the URL reads back. Binding to the
        // loopback address keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v.mp4", exchange -> {
            exchange.sendResponseHeaders(200, wav.capacity());
            try (OutputStream out = exchange.getResponseBody()) {
                // array() returns the whole backing buffer whatever its position, so the 44 header
                // bytes and the zeroed samples are sent, matching the announced length.
                out.write(wav.array());
            }
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        Uri url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setData(url)).setup().get();
        try {
            BaseVideoView view = activity.findViewById(R.id.video_view);
            assertSame(view, activity.getBaseVideoView());
            // The thumbnail component's media controller, with its seek bar, is inflated into the view.
            assertNotNull(view.findViewById(com.brightcove.player.mediacontroller.R.id.seek_bar));
            assertNotNull(activity.interactivityComponent);

            List<String> events = new ArrayList<>();
            view.getEventEmitter().on("*", e -> events.add(e.getType()));
            // Playback is requested only once the player reports STATE_READY, that is, once the
            // source has been loaded.
            pumpUntil(() -> activity.playback.getPlayer().getPlaybackState() == Player.STATE_READY);
            view.getEventEmitter().emit("play");
            pumpUntil(() -> events.contains("didPlay"));
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            pumpUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());

            // The notification's content intent, delivered to this single-top activity, restores playback for
            // its view; an intent for another view, or a plain one, does not.
            Notification posted = shadowOf(manager).getAllNotifications().get(0);
            Intent content = shadowOf(posted.contentIntent).getSavedIntent();
            PlaybackNotification notification = ExoMediaPlayback.getPlaybackNotification();
            activity.setIntent(content);
            // The notification's own content intent restores playback for this view. The same
            // intent with NO_ID as the view id does not, and neither does an intent without the
            // notification's extras.
            assertTrue(activity.shouldRestorePlayback(view, notification));
            activity.setIntent(new Intent(content).putExtra(PlaybackNotification.Extras.VIEW_ID, View.NO_ID));
            assertFalse(activity.shouldRestorePlayback(view, notification));
            activity.setIntent(new Intent(app, MainActivity.class));
            assertFalse(activity.shouldRestorePlayback(view, notification));
        } finally {
            // Runs whether the checks pass or fail, so the player is released and the server
            // stopped in every case.
            activity.playback.destroyPlayer();
            server.stop(0);
        }
    }

    /**
     * Polls for up to 60 seconds of wall time and fails with "timed out" after that. Each round
     * advances the main looper by 10 ms so posted tasks run, then sleeps 2 ms so background
     * threads can progress.
     */
    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
