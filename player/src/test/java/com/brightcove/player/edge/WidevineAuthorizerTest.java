/*
 * Checks that WidevineAuthorizer attaches the token as a BCOV-Auth header only to videos whose
 * source lists the Widevine key system, and that findAuthorizationToken reads it back.
 */
package com.brightcove.player.edge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WidevineAuthorizerTest {

    /**
     * Builds a DASH video with one source; a non-null key system is added under "key_systems",
     * mapped to an empty settings map, while null leaves the source without key systems.
     */
    private static Video video(String keySystem) {
        Source source = new Source("http://127.0.0.1/v.mpd", DeliveryType.DASH);
        if (keySystem != null) {
            source.getProperties().put("key_systems", Collections.singletonMap(keySystem, new HashMap<>()));
        }
        Map<DeliveryType, SourceCollection> collections = new HashMap<>();
        collections.put(DeliveryType.DASH, new SourceCollection(Collections.singleton(source), DeliveryType.DASH));
        return new Video(new HashMap<>(), collections);
    }

    @Test
    public void configureAddsTheHeaderOnlyToWidevineVideos() {
        WidevineAuthorizer authorizer = new WidevineAuthorizer();
        Video widevine = authorizer.configure(video("com.widevine.alpha"), "token");
        assertEquals("token", authorizer.findAuthorizationToken(widevine));
        assertEquals(Collections.singletonMap("BCOV-Auth", "token"), widevine.getProperties().get("widevineHeaders"));

        // A PlayReady source gets no header, and a source with no key systems yields no token.
        Video playReady = authorizer.configure(video("com.microsoft.playready"), "token");
        Video clear = authorizer.configure(video(null), "token");
        assertFalse(playReady.getProperties().containsKey("widevineHeaders"));
        assertNull(authorizer.findAuthorizationToken(clear));
    }
}
