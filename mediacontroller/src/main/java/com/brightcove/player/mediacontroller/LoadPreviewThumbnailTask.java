/*
 * doInBackground fetches the WebVTT file named by the first PreviewThumbnailFormat and parses it
 * as UTF-8. A WebVTTMapper built from the given creator then turns the parsed document into a
 * ThumbnailDocument. onPostExecute hands the result to the callback on the main thread. An I/O or
 * URI syntax error is logged and yields ThumbnailDocument.EMPTY, as do missing arguments.
 */
package com.brightcove.player.mediacontroller;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.captioning.WebVTTParser;
import com.brightcove.player.model.WebVTTDocument;
import com.brightcove.player.util.Objects;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * AsyncTask responsible to download the thumbnail document at the provided
 * {@link android.net.Uri} given by the {@link PreviewThumbnailFormat}
 */
final class LoadPreviewThumbnailTask extends AsyncTask<PreviewThumbnailFormat, Void, ThumbnailDocument> {

    private static final String TAG = LoadPreviewThumbnailTask.class.getSimpleName();

    @NonNull
    private final Callback mCallback;

    @NonNull
    private final WebVTTMapper webVTTMapper;

    LoadPreviewThumbnailTask(@NonNull ThumbnailDocumentCreator thumbnailDocumentCreator,
                             @NonNull Callback callback) {
        Objects.requireNonNull(thumbnailDocumentCreator, "ThumbnailDocumentCreator cannot be null");
        this.mCallback = (Callback) Objects.requireNonNull(callback, "Callback cannot be null");
        this.webVTTMapper = new WebVTTMapper(thumbnailDocumentCreator);
    }

    @Override
    protected ThumbnailDocument doInBackground(PreviewThumbnailFormat... args) {
        ThumbnailDocument thumbnailDocument = ThumbnailDocument.EMPTY;
        // Null or empty arguments return EMPTY; only the first format is read and any others are
        // ignored.
        if (args != null && args.length > 0) {
            PreviewThumbnailFormat previewThumbnailFormat = args[0];
            Uri previewThumbnailUri = previewThumbnailFormat.getUri();
            HttpURLConnection conn = null;
            try {
                // Parsing through java.net.URI makes a malformed address raise URISyntaxException,
                // which is handled below like a network failure.
                URL url = new URI(previewThumbnailUri.toString()).toURL();
                conn = (HttpURLConnection) url.openConnection();
                WebVTTDocument webVTTDocument = WebVTTParser.parse(conn.getInputStream(), "UTF-8");
                thumbnailDocument = this.webVTTMapper.apply(webVTTDocument);
            } catch (IOException | URISyntaxException e) {
                Log.w(TAG, "Error loading the PreviewThumbnail source:" + previewThumbnailUri, e);
            } finally {
                // Disconnects whether parsing succeeded or failed, releasing the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return thumbnailDocument;
    }

    @Override
    protected void onPostExecute(ThumbnailDocument thumbnailDocument) {
        super.onPostExecute(thumbnailDocument);
        // After a caught failure the callback receives EMPTY, not null.
        this.mCallback.onThumbnailDocumentLoaded(thumbnailDocument);
    }

    public interface Callback {
        void onThumbnailDocumentLoaded(@NonNull ThumbnailDocument thumbnailDocument);
    }
}
