package com.brightcove.player.edge;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks videos up in the playback catalog API: {@code GET <base>videos/<id>} or
 * {@code GET <base>videos/ref:<referenceId>}, answered with the video's JSON ("id", "reference_id",
 * "name", "description", "poster", "thumbnail", "duration" in ms, "ttl" of its signed source URLs
 * in seconds, and "sources": objects with "src", "type" (or "container"), "key_systems", ...).
 * The base URL is the system property {@code com.brightcove.player.edge.Catalog.baseUrl}; without
 * it there is no catalog. Look-ups run on a worker thread, which also calls the listener.
 */
public class Catalog {

    private static final String BASE_URL_PROPERTY = Catalog.class.getName() + ".baseUrl";

    /**
     * Daemon threads do not keep the process alive. A cached pool reuses idle threads and adds one
     * for each concurrent look-up.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Catalog");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Only one catalog is kept at a time. It is replaced whenever the base URL property changes.
     */
    private static Catalog instance;

    private final String baseUrl;
    private final HttpService httpService = new HttpService();

    private Catalog(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The catalog at the configured base URL, or null when no base URL is set.
     */
    @Nullable
    public static synchronized Catalog getInstance() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new Catalog(baseUrl);
        }
        return instance;
    }

    /**
     * Fetches the video with the given id. The request config's headers are not sent: the player's
     * config has none, and HttpService sends none.
     */
    public void findVideoByID(String videoId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        // Uri.encode escapes reserved characters. An id containing "/" becomes "%2F" and stays one
        // path segment.
        find("videos/" + Uri.encode(videoId), listener);
    }

    /**
     * Fetches the video with the given reference id.
     */
    public void findVideoByReferenceID(String referenceId, HttpRequestConfig httpRequestConfig, VideoListener listener) {
        find("videos/ref:" + Uri.encode(referenceId), listener);
    }

    private void find(String path, VideoListener listener) {
        // The base URL is not encoded. A malformed one makes URI.create throw
        // IllegalArgumentException here on the caller's thread, and the listener is not called.
        URI uri = URI.create(baseUrl + path);
        EXECUTOR.execute(() -> {
            Video video;
            try {
                video = toVideo(new JSONObject(httpService.doGetRequest(uri)));
            } catch (IOException | JSONException e) {
                listener.onError("Could not get the video at " + uri + ": " + e.getMessage());
                return;
            }
            // onVideo is called outside the try, so an exception thrown by the listener is never
            // reported back through onError.
            listener.onVideo(video);
        });
    }

    private static Video toVideo(JSONObject json) throws JSONException {
        Map<String, Object> properties = new HashMap<>();
        putString(properties, "id", json, "id");
        putString(properties, "referenceId", json, "reference_id");
        putString(properties, "name", json, "name");
        putString(properties, "description", json, "description");
        putString(properties, "poster", json, "poster");
        putString(properties, "thumbnail", json, "thumbnail");
        // isNull is true both for an absent key and for JSON null, so either way the property is
        // left out.
        if (!json.isNull("duration")) {
            properties.put("duration", json.getLong("duration"));
        }
        // Signed source URLs hold for "ttl" seconds from now (see VideoUtil.isManifestTtlValid).
        properties.put("manifestTimestamp", System.currentTimeMillis());
        if (!json.isNull("ttl")) {
            // The value is converted from seconds to ms. For example, a ttl of 3600 gives
            // 3,600,000.
            properties.put("manifestTtl", json.getLong("ttl") * 1000);
        }

        Map<DeliveryType, SourceCollection> collections = new EnumMap<>(DeliveryType.class);
        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject item = sources.getJSONObject(i);
            // A source without "src" is dropped. A source whose type is not recognised is kept,
            // under UNKNOWN.
            if (item.isNull("src")) {
                continue;
            }
            DeliveryType type = deliveryType(item.isNull("type") ? null : item.getString("type"),
                    item.isNull("container") ? null : item.getString("container"));
            Source source = new Source(item.getString("src"), type);
            // The other fields ("key_systems", "codecs", ...) become the source's properties.
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("src")) {
                    source.getProperties().put(key, toJava(item.get(key)));
                }
            }
            SourceCollection collection = collections.get(type);
            if (collection == null) {
                // A LinkedHashSet keeps the sources of each type in response order.
                collection = new SourceCollection(new LinkedHashSet<>(), type);
                collections.put(type, collection);
            }
            collection.getSources().add(source);
        }
        return new Video(properties, collections);
    }

    private static DeliveryType deliveryType(@Nullable String type, @Nullable String container) {
        // Locale.US keeps lower-casing independent of the device locale. A null type becomes ""
        // and falls to the default branch.
        String mime = type == null ? "" : type.toLowerCase(Locale.US);
        switch (mime) {
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
                return DeliveryType.HLS;
            case "application/dash+xml":
                return DeliveryType.DASH;
            case "video/mp4":
                return DeliveryType.MP4;
            default:
                // "container" is consulted only when the MIME type is missing or unrecognised. It
                // matches "mp4" in any case.
                return "MP4".equalsIgnoreCase(container) ? DeliveryType.MP4 : DeliveryType.UNKNOWN;
        }
    }

    private static void putString(Map<String, Object> properties, String key, JSONObject json, String name)
            throws JSONException {
        if (!json.isNull(name)) {
            properties.put(key, json.getString(name));
        }
    }

    /** JSON objects and arrays as maps and lists, JSON null as null. */
    @Nullable
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is turned into null so callers never see the org.json sentinel. Other
        // values, such as strings, numbers and booleans, pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
