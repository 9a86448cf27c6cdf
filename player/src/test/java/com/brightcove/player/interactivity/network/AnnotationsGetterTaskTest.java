/*
 * Checks AnnotationsComponent fetching end to end against a local HttpServer: a system property
 * redirects AnnotationsGetterTask to a URL template on the server, and getAnnotations is called
 * once per account. The handler answers with the full project, a project without annotations, or
 * an error message depending on the request path. Each outcome, success list or Throwable, lands
 * in results in call order, so the indexes 0 to 3 below match the accounts 404, 1, the real
 * account and a null account.
 */
package com.brightcove.player.interactivity.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brightcove.player.interactivity.InteractivityComponent;
import com.brightcove.player.interactivity.InteractivityComponentTest;
import com.brightcove.player.interactivity.models.Annotation;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsGetterTaskTest {

    /**
     * The system property read by AnnotationsGetterTask for its base URL, keyed by that class's
     * full name.
     */
    private static final String BASE_URL = AnnotationsGetterTask.class.getName() + ".baseUrl";

    @Test
    public void getAnnotationsFetchesAppliesAndReportsErrors() throws Exception {
        String project = InteractivityComponentTest.fixture();
        // Port 0 lets the system choose a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/accounts/", exchange -> {
            String asked = exchange.getRequestURI().toString();
            // Only the exact path for account 1234567890001 and this video gets the full project;
            // any path for account 1 gets a project with no annotations; anything else gets a
            // "Project not found" result.
            String answer = asked.equals("/api/accounts/1234567890001/projects/?video_id=6312345678001") ? project
                    : asked.startsWith("/api/accounts/1/") ? "{\"result\":{\"data\":{\"id\":\"proj-2\"}}}"
                    : "{\"result\":{\"message\":\"Project not found\"}}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // AsyncTask work then runs inline on the calling thread, leaving only main-looper posts to
        // drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BaseVideoView view = new BaseVideoView(RuntimeEnvironment.getApplication());
        InteractivityComponent component = new InteractivityComponent(view);
        List<Object> results = new ArrayList<>();
        AnnotationsCallback<List<Annotation>> callback = new AnnotationsCallback<>() {
            public void onSuccess(List<Annotation> result) {
                assertSame(result, component.getAnnotation()); // applied before the caller hears of it
                results.add(result);
            }

            public void onError(Throwable error) {
                results.add(error);
            }
        };
        // The $account and $videoId placeholders are filled in per request, which is what lets the
        // handler match on the path.
        System.setProperty(BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort()
                + "/api/accounts/$account/projects/?video_id=$videoId");
        try {
            for (String account : new String[] {"404", "1", "1234567890001"}) {
                component.getAnnotations(account, "6312345678001", callback);
                // Delivers this call's callback before the next account is tried, keeping results
                // in call order.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Cleared and stopped in finally so a failing request cannot leak the property or the
            // server into other tests.
            System.clearProperty(BASE_URL);
            server.stop(0);
        }
        // The null account is refused without a request; its error is read below with no further
        // idle.
        component.getAnnotations(null, "6312345678001", callback);

        // Index 2 holds the successful fetch for the real account.
        List<?> fetched = (List<?>) results.get(2);
        assertEquals(4, fetched.size());
        Annotation text = (Annotation) fetched.get(0);
        assertEquals("proj-1", text.getProjectData().getId());
        assertEquals("quiz", text.getPrecondition());
        // Feeding size and progress to the same component shows that the fetched list was applied
        // to it, not only handed to the callback.
        view.getEventEmitter().emit("videoSizeKnown", Map.of("width", 1280, "height", 720));
        view.getEventEmitter().emit("progress", Map.of("playheadPositionLong", 3000L, "durationLong", 200000L,
                "video", new Video(Map.of("duration", 200000L), null)));
        assertNotNull(view.findViewWithTag("ann-text"));

        assertTrue(results.get(0) instanceof NullPointerException);
        // The error message is the raw JSON string, quotes included.
        assertEquals("\"Project not found\"", ((Throwable) results.get(0)).getMessage());
        assertEquals(List.of(), results.get(1)); // a project without annotations
        assertEquals("Account or video id can not be null", ((Throwable) results.get(3)).getMessage());
    }
}
