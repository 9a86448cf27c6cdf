/*
 * Runs MediaPlayerPlayback against Robolectric's ShadowMediaPlayer, driving it only through
 * EventEmitter events and checking the events it emits back and the player state. setUp wires the
 * playback to a surface view with a real Surface, registers media infos for three URLs, and
 * records every emitted event in a shared list. Playback reports progress from its own thread
 * while the media clock advances only when the main looper is idled, so tests read results through
 * await(), which alternates idling and sleeping until a matching event appears.
 */
package com.brightcove.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.player.view.BrightcoveSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaPlayerPlayback on Robolectric's ShadowMediaPlayer: the URLs are only keys of registered
 * media infos, nothing is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerPlaybackTest {

    /**
     * Each URL only keys a registered media info; its duration drives completion and progress.
     */
    private static final String MP4 = "http://127.0.0.1/one.mp4";
    private static final String MP4_2 = "http://127.0.0.1/two.mp4";
    private static final String HLS = "http://127.0.0.1/live.m3u8";

    /**
     * Synchronized because events arrive from the progress thread as well as the test thread.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private BrightcoveSurfaceView surfaceView;
    private EventEmitter emitter;
    private MediaPlayerPlayback playback;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BaseVideoView view = new BaseVideoView(app);
        surfaceView = new BrightcoveSurfaceView(app);
        view.addView(surfaceView);
        emitter = view.getEventEmitter();
        // The "*" type subscribes to every event the emitter sends.
        emitter.on("*", events::add);
        playback = new MediaPlayerPlayback(surfaceView, app, emitter);
        // A 50 ms interval keeps progress events frequent relative to the 50 ms steps await()
        // advances the looper.
        playback.setProgressInterval(50);
        Surface surface = new Surface(new SurfaceTexture(0));
        // Supplies a holder whose getSurface() returns a real Surface, so the playback has
        // somewhere to render.
        surfaceView.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        // 10000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP4), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only 3000 ms long, so as the first playlist item it completes quickly and triggers the
        // advance.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP4_2), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLS), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        // Releases the player after each test so the progress thread does not outlive it.
        playback.destroyPlayer();
    }

    @Test
    public void eventsDriveTheMediaPlayer() {
        Video video = Video.createVideo(MP4);
        emit("setVideo", "video", video);
        assertEquals(MP4, ((Source) await("didSetSource").properties.get("source")).getUrl());
        // The duration comes from the media info registered for MP4.
        assertEquals(10000, await("videoDurationChanged").getIntegerProperty("duration"));

        emit("play");
        assertEquals(video, await("didPlay").properties.get("video"));
        assertTrue(await("progress").getLongProperty("playheadPositionLong") > 0);
        assertTrue(playback.getPlayer().isPlaying());

        emit("pause");
        assertTrue(await("didPause").properties.containsKey("playheadPositionLong"));
        assertFalse(playback.getPlayer().isPlaying());

        // seekTo takes an int seekPosition here; didSeekTo answers with playheadPositionLong.
        emit("seekTo", "seekPosition", 5000);
        assertEquals(5000, await("didSeekTo").getLongProperty("playheadPositionLong"));

        Map<String, Object> volume = new HashMap<>();
        // Volumes are floats, and left and right are applied separately.
        volume.put("leftVolume", 0.5f);
        volume.put("rightVolume", 0.25f);
        emitter.emit("setVolume", volume);
        ShadowMediaPlayer player = shadowOf(playback.getPlayer());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        assertEquals(0.25f, player.getRightVolume(), 0f);

        emit("stop");
        // Stopped while paused at the sought 5000 ms, so that is the reported position; stopping
        // also releases the player.
        assertEquals(5000, await("didStop").getIntegerProperty("playheadPosition"));
        assertNull(playback.getPlayer());
    }

    @Test
    public void playlistAdvancesOnCompletionAndPausesForInterruptions() {
        Video first = Video.createVideo(MP4_2);
        Video second = Video.createVideo(MP4);
        // Queues MP4_2 (3 s) then MP4; the first is loaded without an explicit setVideo.
        playback.addAll(List.of(first, second));
        await("videoDurationChanged");
        emit("play");
        // While the first item plays, the next one is announced for prebuffering.
        assertEquals(second, await("prebufferNextVideo").properties.get("video"));

        // The filter picks the willChangeVideo that carries a uuid property and names the finished
        // video as current.
        Event change = await("willChangeVideo", e -> e.properties.containsKey("uuid"));
        assertEquals(first, change.properties.get("currentVideo"));
        assertEquals(second, await("didSetSource", e -> e.properties.get("video") == second).properties.get("video"));
        assertEquals(1, playback.getCurrentIndex());
        await("didPlay", e -> e.properties.get("video") == second);

        // An interruption pauses the player and hides the surface; resuming with the original play
        // event reverses both.
        emit("willInterruptContent");
        await("didInterruptContent");
        assertFalse(playback.getPlayer().isPlaying());
        assertEquals(View.INVISIBLE, surfaceView.getVisibility());

        emit("willResumeContent", "original", new Event("play"));
        await("didResumeContent");
        assertTrue(playback.getPlayer().isPlaying());
        assertEquals(View.VISIBLE, surfaceView.getVisibility());
    }

    @Test
    public void playerErrorsAndInvalidUrlsAreReported() {
        emit("setVideo", "video", Video.createVideo(MP4));
        await("videoDurationChanged");
        ShadowMediaPlayer player = shadowOf(playback.getPlayer());
        // The unknown error with extra -1012 and the server-died error produce no
        // sourceNotPlayable; only the IO extra below does.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1012);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(ofType("sourceNotPlayable").isEmpty());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Event error = await("sourceNotPlayable");
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, error.getIntegerProperty("errorExtra"));
        assertEquals(MP4, ((Source) error.properties.get("source")).getUrl());

        Map<String, Object> blank = new HashMap<>();
        blank.put("video", Video.createVideo(MP4));
        // A blank URL is rejected synchronously, so the exception surfaces from emit itself.
        blank.put("source", new Source(" ", DeliveryType.MP4));
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> emitter.emit("setSource", blank));
        assertEquals("The source URL is not valid.", refused.getMessage());
    }

    @Test
    public void hlsSourceEmitsDidSetSourceOnce() {
        // Plays an HLS source and checks that setting it produced only one didSetSource.
        emit("setVideo", "video", Video.createVideo(HLS));
        emit("play");
        await("didPlay");
        assertEquals(1, ofType("didSetSource").size());
    }

    private void emit(String type) {
        emitter.emit(type);
    }

    private void emit(String type, String key, Object value) {
        emitter.emit(type, Collections.singletonMap(key, value));
    }

    private List<Event> ofType(String type) {
        List<Event> found = new ArrayList<>();
        // Iterating a synchronizedList needs its lock held by hand; copying out matches keeps the
        // lock short.
        synchronized (events) {
            for (Event event : events) {
                if (event.getType().equals(type)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    private Event await(String type) {
        return await(type, e -> true);
    }

    /**
     * The last event of the type that matches, idling the main looper (the media clock) while
     * the progress sampler runs on its own thread.
     */
    private Event await(String type, java.util.function.Predicate<Event> match) {
        // At most 400 rounds, each advancing the media clock by 50 ms, so up to 20 s of media time
        // before failing.
        for (int i = 0; i < 400; i++) {
            List<Event> found = ofType(type);
            found.removeIf(match.negate());
            if (!found.isEmpty()) {
                // The latest match is returned, so repeated events such as progress give their
                // newest values.
                return found.get(found.size() - 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives the progress thread time to post its events between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + type + " in " + events);
    }
}
