package com.brightcove.player.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET requests.
 */
public class HttpService {

    /**
     * The timeout applies separately to connecting and to each read, so a slow body can take
     * longer than 15 seconds overall.
     */
    private static final int TIMEOUT_MS = 15000;

    /** The body of the answer to a GET request; an IOException for a failed request or an error status. */
    public String doGetRequest(URI uri) throws IOException {
        // The body is decoded as UTF-8, whatever charset the response declares.
        return new String(get(uri), StandardCharsets.UTF_8);
    }

    /** The image at the URI; an IOException when it cannot be fetched or decoded. */
    public Bitmap doImageGetRequest(URI uri) throws IOException {
        byte[] bytes = get(uri);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // decodeByteArray returns null for data it cannot decode, including an empty body.
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        return bitmap;
    }

    private byte[] get(URI uri) throws IOException {
        // A URI whose scheme is not http or https fails this cast with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // disconnect runs on every path, including the error-status throw.
            connection.disconnect();
        }
    }
}
