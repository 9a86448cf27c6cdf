/*
 * Exercises Catalog lookups, and ExoMediaPlayback's renewal of signed HLS sources, against a
 * loopback HttpServer started once for the class. The catalog base URL reaches Catalog through a
 * system property set before each test, and the server records every request path, which the tests
 * inspect to prove which signed URLs were fetched. Each catalog answer takes the next number from
 * a shared counter, reset to 1 before each test, so the first renewal is always /sig2/. The 403
 * test arms a shared reference to its video; on the first refused /sig1/ segment the server zeroes
 * that video's fetch timestamp, so its TTL reads as run out.
 */
package com.brightcove.player.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.brightcove.player.playback.ExoMediaPlaybackTest.pumpUntil;


import androidx.media3.exoplayer.ExoPlayer;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.playback.ExoMediaPlayback;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Catalog against a loopback catalog API, and ExoMediaPlayback renewing expired signed URLs from
 * it. Each catalog answer for "v1" signs the HLS source anew (/sig2/index.m3u8, /sig3/...); the
 * segments of /sig1/ carry an expired signature and are answered with 403.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Property through which the tests hand Catalog its base URL; with it cleared,
     * Catalog.getInstance returns null, as the first test checks.
     */
    private static final String BASE_URL_PROPERTY = "com.brightcove.player.edge.Catalog.baseUrl";
    private static HttpServer server;
    private static String base;
    /**
     * Reset to 1 before each test, so incrementAndGet gives 2 for the first catalog answer, then
     * 3, and so on.
     */
    private static final AtomicInteger signatures = new AtomicInteger();
    /**
     * A copy-on-write list, because server pool threads add paths while the test thread reads and
     * iterates them.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The video whose TTL the server ends, once, when it first refuses an expired signature. */
    private static final AtomicReference<Video> playing = new AtomicReference<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            int status = 200;
            byte[] body = null;
            if (path.equals("/catalog/videos/v1") || path.equals("/catalog/videos/ref:r1")) {
                // Both lookup paths get the same JSON: ttl 60 (seconds) must surface as
                // manifestTtl 60000, the HLS source carries the next signature number, and the MP4
                // source carries a Widevine licence URL under key_systems.
                body = ("{\"id\":\"v1\",\"reference_id\":\"r1\",\"name\":\"One\",\"duration\":2000,\"ttl\":60,"
                        + "\"sources\":[{\"src\":\"" + base + "sig" + signatures.incrementAndGet() + "/index.m3u8\","
                        + "\"type\":\"application/x-mpegURL\"},{\"src\":\"" + base + "v.mp4\",\"container\":\"MP4\","
                        + "\"key_systems\":{\"com.widevine.alpha\":{\"license_url\":\"" + base + "licence\"}}}]}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/catalog/videos/broken")) {
                // A 500 with no body; the error message must still carry the status.
                status = 500;
            } else if (path.startsWith("/sig1/") && path.endsWith(".ts")) {
                // Only the first refusal ends the TTL: a late retry from the old item must not end the renewed one.
                Video expired = playing.getAndSet(null);
                if (expired != null) {
                    expired.getProperties().put("manifestTimestamp", 0L);
                }
                status = 403;
            } else {
                // Drops a leading /sig<digits>, so every signature serves the same resources:
                // /sig2/seg0.ts reads /media/seg0.ts. A path with no resource, such as
                // /catalog/videos/missing, gets 404.
                try (InputStream in = CatalogTest.class.getResourceAsStream("/media" + path.replaceFirst("^/sig\\d+", ""))) {
                    body = in == null ? null : in.readAllBytes();
                }
                status = body == null ? 404 : 200;
            }
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        // Four threads, so the player's parallel playlist and segment requests do not wait on one
        // another.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // Ends with a slash so paths are appended directly, as in base + "sig1/index.m3u8".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Gives base + "catalog", under which Catalog requests /videos/<id> and
        // /videos/ref:<reference id>, the paths the handler answers.
        System.setProperty(BASE_URL_PROPERTY, base + "catalog");
        signatures.set(1);
        requests.clear();
        playing.set(null);
    }

    @After
    public void tearDown() {
        System.clearProperty(BASE_URL_PROPERTY);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void findsVideosByIdAndReferenceIdAndReportsErrors() throws Exception {
        // Each find calls the catalog once and so advances the signature, which is why the HLS URL
        // is checked only by its ending.
        for (Object result : new Object[]{find(false, "v1"), find(true, "r1")}) {
            Video video = (Video) result;
            assertEquals("v1", video.getId());
            assertEquals("r1", video.getReferenceId());
            assertEquals("One", video.getName());
            assertEquals(2000, video.getDurationLong());
            assertEquals(60000L, video.getProperties().get("manifestTtl"));
            Source hls = video.getSourceCollections().get(DeliveryType.HLS).getSources().iterator().next();
            assertTrue(hls.getUrl().endsWith("/index.m3u8"));
            Source mp4 = video.getSourceCollections().get(DeliveryType.MP4).getSources().iterator().next();
            assertEquals(base + "v.mp4", mp4.getUrl());
            Map<String, Map<String, Object>> keySystems = (Map<String, Map<String, Object>>) mp4.getProperties().get("key_systems");
            assertEquals(base + "licence", keySystems.get("com.widevine.alpha").get("license_url"));
        }
        // "missing" has no resource under /media and gets 404; "broken" gets 500; both reach
        // onError.
        assertTrue(((String) find(false, "missing")).contains("404"));
        assertTrue(((String) find(false, "broken")).contains("500"));

        System.clearProperty(BASE_URL_PROPERTY);
        // With the base URL property cleared no Catalog instance is given.
        assertNull(Catalog.getInstance());
    }

    /** The Video, or the error message, the catalog gives for an id or reference id. */
    private static Object find(boolean byReference, String key) throws InterruptedException {
        // Capacity one: a single answer, from whichever thread the listener runs on, is expected
        // per lookup.
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        VideoListener listener = new VideoListener() {
            @Override
            public void onVideo(Video video) {
                result.add(video);
            }

            @Override
            public void onError(String error) {
                result.add(error);
            }
        };
        if (byReference) {
            Catalog.getInstance().findVideoByReferenceID(key, HttpRequestConfig.getInstance(), listener);
        } else {
            Catalog.getInstance().findVideoByID(key, HttpRequestConfig.getInstance(), listener);
        }
        // Null if no answer comes within 10 s.
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sourceAnswering403IsRefreshedAndPlaybackGoesOn() {
        // Timestamp of now, so the TTL has not run out when the video is added and the player
        // first loads /sig1/.
        Video video = signedVideo(System.currentTimeMillis());
        playing.set(video);
        // The 403 path builds the item again, so the player itself now loads the renewed URL.
        playsFromRenewedUrl(video, player -> assertEquals(base + "sig2/index.m3u8",
                player.getCurrentMediaItem().localConfiguration.uri.toString()));
        // Proves the old segment was really requested, so the renewal came from the 403 and not
        // from the TTL check.
        assertTrue(requests.contains("/sig1/seg0.ts"));
    }

    @Test
    public void sourceWithRunOutTtlIsRefreshedBeforeItIsLoaded() {
        // Timestamp 0 with a 60 s TTL has long run out, so the source must be renewed before
        // loading; the loop checks that no /sig1/ path was ever requested.
        playsFromRenewedUrl(signedVideo(0L), player -> { });
        for (String request : requests) {
            assertFalse(request, request.startsWith("/sig1/"));
        }
    }

    /** A video as the catalog gave it earlier: signed /sig1/ URL, fetched at the given time, 60 s TTL. */
    private static Video signedVideo(long manifestTimestamp) {
        Video video = Video.createVideo(base + "sig1/index.m3u8");
        video.getProperties().put("id", "v1");
        video.getProperties().put("manifestTimestamp", manifestTimestamp);
        video.getProperties().put("manifestTtl", 60000L);
        return video;
    }

    /** Plays the video until its renewed /sig2/ source is ready (then checks the player) and its playhead moves. */
    private static void playsFromRenewedUrl(Video video, Consumer<ExoPlayer> whenReady) {
        EventEmitter emitter = new EventEmitterImpl();
        ExoMediaPlayback playback = new ExoMediaPlayback(RuntimeEnvironment.getApplication(), emitter);
        playback.add(video);
        try {
            // Waits until the player is ready and the current source is the /sig2/ one.
            pumpUntil(() -> playback.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY && playback.getCurrentVideo() == video
                    && playback.getCurrentSource().getUrl().equals(base + "sig2/index.m3u8"));
            // Exactly one catalog lookup: the source is renewed once, not again on each later
            // check.
            assertEquals(1, Collections.frequency(requests, "/catalog/videos/v1"));
            assertTrue(requests.contains("/sig2/seg0.ts"));
            whenReady.accept(playback.getPlayer());
            // Playing must move the playhead more than 500 ms from the renewed source.
            emitter.emit("play", new HashMap<>());
            long start = playback.getPlayer().getCurrentPosition();
            pumpUntil(() -> playback.getPlayer().getCurrentPosition() > start + 500);
        } finally {
            // In finally, so a failed assertion does not leave a player running into the next
            // test.
            playback.destroyPlayer();
        }
    }
}
