/*
 * Drives ExoMediaPlayback through a real ExoPlayer under Robolectric, with media served by a
 * loopback HttpServer shared by every test. The server answers one catalog lookup, a live playlist
 * that jumps ahead after its first load, generated live windows of any length, and otherwise files
 * from the /media test resources with support for HTTP Range requests. Each test gets a new
 * playback and records every event of its emitter in order; pumpUntil and pumpUntilEvent advance
 * the main looper until the player, the playlist or the recorded events reach the state a test
 * checks. pumpUntil is public and static, so CatalogTest reuses it.
 */
package com.brightcove.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.captioning.ShadowlessBackgroundSpan;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * ExoMediaPlayback on a real ExoPlayer under Robolectric, with media served from 127.0.0.1.
 * Robolectric has no decoders, so no track renders picture or sound, but the player's clock runs
 * with the main looper's, which {@link #pumpUntil} drives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlaybackTest {

    private static HttpServer server;
    private static String base;
    /**
     * Counts loads of /behind.m3u8 so only the first differs; static like the server, and reset by
     * the test that uses it.
     */
    private static final AtomicInteger behindRequests = new AtomicInteger();

    /**
     * JUnit makes a new test instance per test, so each test starts with its own emitter and empty
     * event list.
     */
    private final EventEmitter emitter = new EventEmitterImpl();
    private final List<Event> events = new ArrayList<>();
    private ExoMediaPlayback playback;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            // Catalog answer for v1 whose only source is an MP4 ending in ?renewed, with a 60 s
            // TTL.
            if (path.equals("/catalog/videos/v1")) {
                body = ("{\"id\":\"v1\",\"ttl\":60,\"sources\":[{\"src\":\"" + base + "v.mp4?renewed\",\"container\":\"MP4\"}]}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/behind.m3u8")) {
                // First a window of one empty segment, then one 100 segments on: the player, still
                // preparing, falls behind it.
                body = (behindRequests.getAndIncrement() == 0
                        ? "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:1.0,\nempty.ts\n"
                        : "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:200\n#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg0.ts\n")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/empty.ts")) {
                body = new byte[0];
            } else if (path.startsWith("/live")) {
                // A live window of n one-second segments (no ENDLIST), all the same small file.
                int n = Integer.parseInt(path.replaceAll("\\D*(\\d+)\\.m3u8", "$1"));
                // Without ENDLIST the playlist is live; n one-second segments starting at sequence
                // 100, all the same file.
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:100\n");
                for (int i = 0; i < n; i++) {
                    playlist.append("#EXTINF:1.0,\nseg0.ts\n");
                }
                body = playlist.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                try (InputStream in = ExoMediaPlaybackTest.class.getResourceAsStream("/media" + path)) {
                    if (in != null) {
                        body = in.readAllBytes();
                    }
                }
            }
            // Unknown paths get 404 with no body, and the exchange is closed at once.
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Whole body unless a Range header narrows it.
            int from = 0;
            int to = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // Limit -1 keeps the empty end of an open range: for a 1000-byte body,
                // "bytes=100-" gives from 100 and to 999, Content-Range "bytes 100-999/1000", and
                // 900 bytes sent. An end past the body is cut to its last byte.
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(parts[1]));
                }
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // 206 for any request with a Range header, 200 otherwise.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Every event goes into events in emission order, which last and pumpUntilEvent search.
        emitter.on(EventEmitterImpl.ANY_EVENT, events::add);
        playback = new ExoMediaPlayback(RuntimeEnvironment.getApplication(), emitter);
    }

    @After
    public void tearDown() {
        // Releases the player after each test.
        playback.destroyPlayer();
    }

    @Test
    public void transportEventsDriveThePlayerForMp4AndHls() {
        // setVideoPath returns the Video it made, to compare with the playback's current video.
        Video mp4 = playback.setVideoPath(base + "v.mp4");
        playThrough(mp4, 0.5f);

        events.clear();
        Video hls = Video.createVideo(base + "index.m3u8");
        // clear then addAll replaces the whole playlist with the HLS video.
        playback.clear();
        playback.addAll(Collections.singletonList(hls));
        assertEquals(Collections.singletonList(hls), playback.getPlaylist());
        playThrough(hls, 0.25f);
        // A TS stream's language-less CEA-608 track is listed once, as the analog captions.
        assertEquals(Collections.singletonList("Unknown CC"), last("captionsLanguages").getProperty("languages"));
        // Segment loads reach the analytics through the item's listeners, counted by the meter.
        assertTrue((Long) playback.getAnalytics().getVideoEngagement().get("mediaBytesTransferred") > 0);

        // A player released by destroyPlayer is built again, with the playlist, on the next play.
        playback.destroyPlayer();
        // Play after destroyPlayer must rebuild the player and play the same HLS video.
        emitter.emit("play", new HashMap<>());
        assertEquals(hls, pumpUntilEvent("didPlay").getProperty("video"));
    }

    private void playThrough(Video video, float volume) {
        // Read once; nothing in this run destroys the player.
        ExoPlayer player = playback.getPlayer();
        // Both checks are needed, so the ready state belongs to this video and not to one played
        // before.
        pumpUntil(() -> player.getPlaybackState() == ExoPlayer.STATE_READY && video == playback.getCurrentVideo());
        emitter.emit("play", new HashMap<>());
        Event didPlay = pumpUntilEvent("didPlay");
        assertEquals(video, didPlay.getProperty("video"));
        // A progress event shows the playhead has run before isPlaying is checked.
        pumpUntilEvent("progress");
        assertTrue(player.isPlaying());

        emitter.emit("pause", new HashMap<>());
        assertEquals(video, last("didPause").getProperty("video"));
        assertFalse(player.getPlayWhenReady());

        // Checked right after emit with no pumping, so the seek event and the new position come at
        // once.
        emitter.emit("seekTo", Collections.singletonMap("seekPositionLong", 1000L));
        assertEquals(1000L, last("didSeekTo").getLongProperty("seekPositionLong"));
        assertEquals(1000L, player.getCurrentPosition());

        emitter.emit("setVolume", Collections.singletonMap("volume", volume));
        assertEquals(volume, (Float) last("volumeChange").getProperty("volume"), 0f);
        assertEquals(volume, player.getVolume(), 0f);

        // Stop reports the playhead where the seek left it, 1000 ms.
        emitter.emit("stop", new HashMap<>());
        assertEquals(1000L, last("didStop").getLongProperty("playheadPositionLong"));

        emitter.emit("play", new HashMap<>());
        // Playing on from 1000 ms must reach completion, with a duration over 1.5 s.
        Event completed = pumpUntilEvent("completed");
        assertEquals(video, completed.getProperty("video"));
        assertTrue(completed.getLongProperty("durationLong") > 1500);
        // Rewound to the start and paused: a slow playback thread may still play a few 10 ms
        // steps between the seek and the pause.
        pumpUntil(() -> !player.getPlayWhenReady() && player.getCurrentPosition() < 500);
    }

    @Test
    public void playlistFollowsCompletionAndEditsKeepPlayerInStep() {
        Video first = Video.createVideo(base + "v.mp4");
        Video second = Video.createVideo(base + "index.m3u8");
        Video third = Video.createVideo(base + "v.mp4?3");
        // The null entry and the video with an unknown extension are left out of the playlist, and
        // a sourceNotFound event is emitted.
        playback.add(null);
        playback.add(first);
        playback.addAll(Arrays.asList(second, Video.createVideo(base + "v.unknown"), third));
        assertNotNull(last("sourceNotFound"));
        assertEquals(Arrays.asList(first, second, third), playback.getPlaylist());
        // Checks that the player's items match the playlist one for one.
        assertInStep();

        ExoPlayer player = playback.getPlayer();
        pumpUntil(() -> player.getPlaybackState() == ExoPlayer.STATE_READY && playback.getCurrentVideo() == first);
        emitter.emit("play", new HashMap<>());
        Event completed = pumpUntilEvent("completed");
        assertEquals(first, completed.getProperty("video"));
        assertTrue(completed.getLongProperty("playheadPositionLong") > 1500);
        // After the first completes the player moves on to the second, and setVideo names it.
        pumpUntil(() -> playback.getCurrentVideo() == second);
        assertEquals(second, last("setVideo").getProperty("video"));
        assertEquals(1, player.getCurrentMediaItemIndex());

        // Removes the third video, after the current one.
        playback.remove(2);
        assertEquals(Arrays.asList(first, second), playback.getPlaylist());
        assertInStep();
        Video replacement = Video.createVideo(base + "v.mp4?r");
        // Replaces the item before the current one; the player's items must follow.
        playback.replace(0, replacement);
        assertEquals(Arrays.asList(replacement, second), playback.getPlaylist());
        assertInStep();
        // setCurrentIndex moves the player too, so its index and the current video are both
        // checked.
        playback.setCurrentIndex(0);
        pumpUntil(() -> player.getCurrentMediaItemIndex() == 0 && playback.getCurrentVideo() == replacement);
        playback.clear();
        assertEquals(0, playback.getPlaylist().size());
        assertInStep();
    }

    @Test
    public void setVideoPathLeavesNoItemOfTheOldVideo() {
        playback.setVideoPath(base + "v.mp4");
        // The second setVideoPath must leave only its own video, also in the player rebuilt by the
        // next play.
        Video second = playback.setVideoPath(base + "v.mp4?2");
        playback.destroyPlayer();
        emitter.emit("play", new HashMap<>());
        assertEquals(Collections.singletonList(second), playback.getPlaylist());
        assertInStep();
    }

    @Test
    public void editsBeforeTheCurrentItemKeepItCurrent() {
        Video current = Video.createVideo(base + "v.mp4");
        playback.add(current);
        // Inserting before the current item and then removing it both shift its index, yet it
        // stays current.
        playback.add(0, Video.createVideo(base + "v.mp4?0"));
        assertEquals(current, playback.getCurrentVideo());
        playback.remove(0);
        assertEquals(current, playback.getCurrentVideo());
    }

    @Test
    public void recreatedPlayerGetsItsOwnMediaSession() {
        playback.setVideoPath(base + "v.mp4");
        playback.destroyPlayer();
        emitter.emit("play", new HashMap<>());
        // The media session must hold the rebuilt player, not the released one.
        assertEquals(playback.getPlayer(), playback.getMediaSession().getPlayer());
    }

    @Test
    public void expiredDrmItemIsRenewedInItsPlace() {
        // Points Catalog at the loopback server; cleared in finally so other tests see no base
        // URL.
        System.setProperty("com.brightcove.player.edge.Catalog.baseUrl", base + "catalog");
        try {
            Video expired = Video.createVideo(base + "v.mp4?expired");
            expired.getProperties().put("id", "v1");
            // Timestamp 0 with a 60 s TTL has run out, so the playback looks up v1 and gets the
            // ?renewed source.
            expired.getProperties().put("manifestTimestamp", 0L);
            expired.getProperties().put("manifestTtl", 60000L);
            Video other = Video.createVideo(base + "v.mp4");
            // Clear content also uses DRM sessions with this set, so the expired MP4 takes the DRM
            // item path.
            playback.setUseDrmSessionsForClearContent(true);
            playback.addAll(Arrays.asList(expired, other));
            // Waits until the expired video is gone while the size is still 2, so the renewed one
            // took its place instead of being appended.
            pumpUntil(() -> !playback.getPlaylist().contains(expired) && playback.getPlaylist().size() == 2);
            assertEquals("v1", playback.getPlaylist().get(0).getId());
            assertEquals(other, playback.getPlaylist().get(1));
            assertInStep();
            // The player stays on the renewed video instead of skipping to the next one.
            assertEquals(0, playback.getPlayer().getCurrentMediaItemIndex());
            assertEquals(playback.getPlaylist().get(0), playback.getCurrentVideo());
        } finally {
            System.clearProperty("com.brightcove.player.edge.Catalog.baseUrl");
        }
    }

    /**
     * Compares, in order, each player item's URI with the URL of the first source of the first
     * source collection of each playlist video.
     */
    private void assertInStep() {
        ExoPlayer player = playback.getPlayer();
        List<String> players = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            players.add(player.getMediaItemAt(i).localConfiguration.uri.toString());
        }
        List<String> playlist = new ArrayList<>();
        for (Video video : playback.getPlaylist()) {
            playlist.add(video.getSourceCollections().values().iterator().next().getSources().iterator().next().getUrl());
        }
        assertEquals(playlist, players);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void hlsSubtitlesAndAudioRenditionsCanBeSelected() {
        // The master playlist offers English subtitles and English and Spanish audio renditions,
        // as the asserts below expect.
        Video video = Video.createVideo(base + "master.m3u8");
        playback.add(video);
        Event languages = pumpUntilEvent("captionsLanguages");
        assertEquals(Collections.singletonList("en"), languages.getProperty("languages"));
        List<Pair<Uri, BrightcoveCaptionFormat>> sources =
                (List<Pair<Uri, BrightcoveCaptionFormat>>) video.getProperties().get("captionSources");
        // The playback stores caption sources on the video as (URI, format) pairs.
        assertEquals(base + "subs_en.m3u8", sources.get(0).first.toString());
        assertEquals(Arrays.asList("English", "Spanish"), pumpUntilEvent("audioTracks").getProperty("tracks"));

        Map<String, Object> select = new HashMap<>();
        select.put("captionFormat", sources.get(0).second);
        select.put("captionUri", sources.get(0).first);
        // Selecting a caption records its language on the video.
        emitter.emit("selectClosedCaptionTrack", select);
        assertEquals("en", video.getProperties().get("selectedTextTrackLocale"));

        emitter.emit("selectAudioTrack", Collections.singletonMap("track", "Spanish"));
        assertEquals("Spanish", video.getProperties().get("selectedAudioTrack"));
        boolean spanish = false;
        // Passes only if some audio override's group has Spanish as its first format's language.
        for (TrackSelectionOverride override : playback.getTrackSelector().getParameters().overrides.values()) {
            spanish |= override.getType() == C.TRACK_TYPE_AUDIO && "es".equals(override.mediaTrackGroup.getFormat(0).language);
        }
        assertTrue(spanish);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void selectedCaptionsShowOnTheView() {
        // Replaces setUp's playback with one on the view's emitter, so cues reach the view's
        // captioning view; the first is destroyed to release its player.
        playback.destroyPlayer();
        BaseVideoView view = new BaseVideoView(RuntimeEnvironment.getApplication());
        view.getEventEmitter().on(EventEmitterImpl.ANY_EVENT, events::add);
        playback = new ExoMediaPlayback(RuntimeEnvironment.getApplication(), view.getEventEmitter());
        Video video = Video.createVideo(base + "master.m3u8");
        playback.add(video);
        pumpUntilEvent("captionsLanguages");
        Pair<Uri, BrightcoveCaptionFormat> english =
                ((List<Pair<Uri, BrightcoveCaptionFormat>>) video.getProperties().get("captionSources")).get(0);
        Map<String, Object> select = new HashMap<>();
        select.put("captionFormat", english.second);
        select.put("captionUri", english.first);
        view.getEventEmitter().emit("selectClosedCaptionTrack", select);
        view.getEventEmitter().emit("play", new HashMap<>());

        TextView captions = (TextView) view.getClosedCaptioningView();
        // Hidden before playback; shown with the cue's text and exactly one background span, then
        // hidden again.
        assertEquals(View.GONE, captions.getVisibility());
        pumpUntil(() -> captions.getVisibility() == View.VISIBLE);
        assertEquals("Hello captions", captions.getText().toString());
        Spanned text = (Spanned) captions.getText();
        assertEquals(1, text.getSpans(0, text.length(), ShadowlessBackgroundSpan.class).length);
        pumpUntil(() -> captions.getVisibility() == View.GONE); // the cue ends
    }

    @Test
    public void refusedSourceEndsInSourceNotPlayable() {
        // The server has no missing.mp4 and answers 404.
        Video video = playback.setVideoPath(base + "missing.mp4");
        Event notPlayable = pumpUntilEvent("sourceNotPlayable");
        assertEquals(video, notPlayable.getProperty("video"));
        assertNotNull(last("error"));
    }

    @Test
    public void liveWindowsReportLiveEdgeAndDvr() {
        playback.setVideoPath(base + "live45.m3u8");
        // Waits until the stream is known to be live and has a live edge.
        pumpUntil(() -> playback.isLive() && playback.getLiveEdge() > 0);
        assertTrue(playback.hasDvr());
        long liveEdge = playback.getLiveEdge();
        // The 45 one-second segments make a window of 45 s, so the edge must lie above 36 s and at
        // most 45 s, with DVR; a live stream reports a duration of -1.
        assertTrue(String.valueOf(liveEdge), liveEdge > 36000 && liveEdge <= 45000);
        assertEquals(-1, playback.getDuration());

        // A 6 s window gives an edge of at most 6 s and no DVR.
        playback.setVideoPath(base + "live6.m3u8");
        pumpUntil(() -> playback.isLive() && playback.getLiveEdge() > 0);
        assertTrue(playback.getLiveEdge() <= 6000);
        assertFalse(playback.hasDvr());
    }

    @Test
    public void playerFallenBehindTheLiveWindowPlaysOnFromTheLiveEdge() {
        // Reset so this test's first load gets the sequence-100 window.
        behindRequests.set(0);
        playback.setVideoPath(base + "behind.m3u8");
        // The jump to sequence 200 leaves the player behind the live window, which raises an error
        // event.
        pumpUntilEvent("error");
        // Prepared again at once: buffering, or already ready on a fast machine.
        assertNotEquals(ExoPlayer.STATE_IDLE, playback.getPlayer().getPlaybackState());
        pumpUntil(() -> playback.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY);
        // Recovery, not failure: no sourceNotPlayable was emitted.
        assertNull(last("sourceNotPlayable"));
    }

    private Event last(String type) {
        // Searches from the end, so the newest event of the type is returned, or null if there is
        // none.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getType().equals(type)) {
                return events.get(i);
            }
        }
        return null;
    }

    private Event pumpUntilEvent(String type) {
        return pumpUntilEvent(type, e -> true);
    }

    /**
     * The first matching event of the type emitted from now on, pumping until there is one.
     */
    private Event pumpUntilEvent(String type, java.util.function.Predicate<Event> test) {
        // Only events emitted after this call count.
        int from = events.size();
        // A one-element array, because the lambda cannot assign a local variable.
        Event[] found = new Event[1];
        pumpUntil(() -> {
            for (int i = from; i < events.size(); i++) {
                if (events.get(i).getType().equals(type) && test.test(events.get(i))) {
                    found[0] = events.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the main looper 10 ms of fake time at a go, giving the player's threads real time in
     * between, until the condition holds (at most 60 s of real time).
     */
    public static void pumpUntil(BooleanSupplier condition) {
        // Real-time limit of 60 s, after which the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Advances Robolectric's fake clock by 10 ms and runs the main looper tasks that come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // A short real sleep lets the player's loader and playback threads progress
                // between steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
