package com.brightcove.player.offline;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import com.brightcove.player.store.MediaStore;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A data source that reads http(s) URIs through the player's HTTP data source factory and
 * file, asset, content and data URIs (offline copies included) locally.
 */
@OptIn(markerClass = UnstableApi.class)
public class MultiDataSource implements DataSource {

    /**
     * Decides whether a request's signed URL has run out and gives the request to retry with.
     */
    public interface ShortTtlHandler {
        /**
         * Asked before every open. A true result leads to exactly one refresh call for the same
         * request.
         */
        boolean isExpired(DataSpec dataSpec);

        /**
         * @return the request for the renewed URL, or null when nothing was renewed
         */
        @Nullable
        DataSpec refresh(DataSpec dataSpec);
    }

    private final DataSource upstream;
    @Nullable
    private final ShortTtlHandler shortTtlHandler;

    /**
     * The handler is null when the factory was given none, and every request then opens unchanged.
     */
    private MultiDataSource(DataSource upstream, @Nullable ShortTtlHandler shortTtlHandler) {
        this.upstream = upstream;
        this.shortTtlHandler = shortTtlHandler;
    }

    @Override
    public void addTransferListener(@NonNull TransferListener transferListener) {
        // Listeners are handed to the upstream, which passes them on to its underlying sources.
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(@NonNull DataSpec dataSpec) throws IOException {
        // An expired signed URL is renewed before it is requested; the renewed request only
        // brings the new URI, the rest of the request stays as it was.
        if (shortTtlHandler != null && shortTtlHandler.isExpired(dataSpec)) {
            DataSpec refreshed = shortTtlHandler.refresh(dataSpec);
            if (refreshed != null) {
                dataSpec = dataSpec.withUri(refreshed.uri);
            }
        }
        // When refresh returns null, the expired request is opened exactly as it came in.
        return upstream.open(dataSpec);
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // Reads, URI, response headers and close all go to the same upstream that open used.
        return upstream.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @NonNull
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }

    /**
     * Creates MultiDataSources over one HTTP factory, each reporting to the given transfer
     * listener (if any).
     */
    public static class Factory implements DataSource.Factory {

        private final DefaultDataSource.Factory upstreamFactory;
        @Nullable
        private ShortTtlHandler shortTtlHandler;

        public Factory(Context context, HttpDataSource.Factory httpDataSourceFactory,
                       @Nullable TransferListener transferListener) {
            // The listener is set on the factory, so every source it creates reports to it. Null
            // means no transfer reporting from these sources.
            upstreamFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory)
                    .setTransferListener(transferListener);
        }

        /**
         * Offline copies are local files, which are read like any other local URI.
         */
        public Factory(Context context, HttpDataSource.Factory httpDataSourceFactory,
                       @Nullable TransferListener transferListener, MediaStore mediaStore) {
            this(context, httpDataSourceFactory, transferListener);
        }

        /**
         * The handler is read when each source is created, so setting it later only affects
         * sources created afterwards.
         */
        public Factory setShortTtlHandler(@Nullable ShortTtlHandler shortTtlHandler) {
            this.shortTtlHandler = shortTtlHandler;
            return this;
        }

        @NonNull
        @Override
        public MultiDataSource createDataSource() {
            // Each call wraps a new upstream source. Sources share only the short-TTL handler.
            return new MultiDataSource(upstreamFactory.createDataSource(), shortTtlHandler);
        }
    }
}
