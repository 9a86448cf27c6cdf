package com.brightcove.player.mediacontroller;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Loads preview frames with Picasso and prefetches an evenly spread subset when a document is set.
 */
public final class DefaultPreviewLoader implements PreviewLoader {

    public static final int DEFAULT_NUMBER_TO_PREFETCH = 50;
    // Made on the first build without an explicit Picasso and shared by all such loaders, so its
    // threads and cache are not made again for each player or controller.
    private static Picasso sDefaultPicasso;
    private final int mNumberOfImagesToPrefetch;
    @NonNull
    private final Picasso mPicasso;
    @NonNull
    private ThumbnailDocument mThumbnailDocument;
    @NonNull
    private TimedThumbnail mLastTimedThumbnailLoaded;

    /**
     * Creates the default implementation of the {@link PreviewLoader}
     *
     * @param context the context
     * @return the instance of the generated {@link PreviewLoader}
     */
    public static DefaultPreviewLoader createDefault(Context context) {
        // Uses the shared default Picasso instance and prefetches 50 images.
        return new DefaultPreviewLoader.Builder(context).build();
    }

    private DefaultPreviewLoader(Builder builder) {
        this.mPicasso = builder.picasso;
        this.mThumbnailDocument = ThumbnailDocument.EMPTY;
        this.mLastTimedThumbnailLoaded = TimedThumbnail.EMPTY;
        this.mNumberOfImagesToPrefetch = builder.numberOfImagesToPrefetch;
    }

    public static final class Builder {
        private Context context;
        private Picasso picasso;
        private int numberOfImagesToPrefetch;

        public Builder(Context context) {
            this.context = context;
            this.numberOfImagesToPrefetch = DEFAULT_NUMBER_TO_PREFETCH;
        }

        /**
         * Sets the {@link Picasso} instance to be used by this {@link PreviewLoader} for the image loading
         *
         * @param picasso the {@link Picasso} instance
         * @return The current {@link Builder} with the added settings
         */
        public Builder setPicasso(Picasso picasso) {
            this.picasso = picasso;
            return this;
        }

        /**
         * Sets the number of images that will be prefetching creating a preloading cache.
         *
         * @param numberOfImagesToPrefetch the number of images
         * @return The current {@link Builder} with the added settings
         */
        public Builder setNumberOfImagesToPrefetch(int numberOfImagesToPrefetch) {
            this.numberOfImagesToPrefetch = numberOfImagesToPrefetch;
            return this;
        }

        /**
         * Builds the {@link DefaultPreviewLoader} with the provided settings
         *
         * @return the instance of the generated built {@link PreviewLoader}
         */
        public DefaultPreviewLoader build() {
            // Without an explicit Picasso, every build shares one instance.
            if (this.picasso == null) {
                synchronized (DefaultPreviewLoader.class) {
                    if (sDefaultPicasso == null) {
                        sDefaultPicasso = new Picasso.Builder(this.context).build();
                    }
                    this.picasso = sDefaultPicasso;
                }
            }
            return new DefaultPreviewLoader(this);
        }
    }

    @Override
    public void setThumbnailDocument(@NonNull ThumbnailDocument thumbnailDocument) {
        this.mThumbnailDocument = Objects.requireNonNull(
                thumbnailDocument, "ThumbnailDocument cannot be null"
        );
        // Prefetch happens right away, on the calling thread, for every new document.
        this.prefetchInitialImages(
                selectSublistEvenlyDistributed(this.mThumbnailDocument.getAll(), this.mNumberOfImagesToPrefetch)
        );
    }

    @Override
    public void loadPreview(@NonNull ThumbnailView thumbnailView, long seekBarPosition, long seekBarMax) {
        Objects.requireNonNull(thumbnailView, "ThumbnailView must not be null");
        // An empty document clears the image and forgets the last frame, so the next non-empty
        // document always reloads.
        if (this.mThumbnailDocument == ThumbnailDocument.EMPTY) {
            this.mLastTimedThumbnailLoaded = TimedThumbnail.EMPTY;
            thumbnailView.resetImageView();
        } else {
            TimedThumbnail thumbnail = mThumbnailDocument.get(seekBarPosition);
            // Skips the request when the position maps to the same thumbnail as last time, which
            // avoids reloading on every small drag step.
            if (thumbnail != TimedThumbnail.EMPTY && thumbnail != this.mLastTimedThumbnailLoaded) {
                this.mLastTimedThumbnailLoaded = thumbnail;
                this.mPicasso.load(thumbnail.getThumbnailUri())
                        .noFade()
                        .noPlaceholder()
                        .into(thumbnailView.getImageView());
            }
        }

    }

    /**
     * Picks evenly spaced items; for example 120 items and 50 requested gives delta 2.4, so
     * indices 0, 2, 4, 7, 9 and so on. Lists no larger than the count come back as the same list
     * object.
     */
    @NonNull
    @VisibleForTesting
    List<TimedThumbnail> selectSublistEvenlyDistributed(@NonNull List<TimedThumbnail> timedThumbnailList, int numberOfImagesToPrefetch) {
        Objects.requireNonNull(timedThumbnailList);

        int currentListSize = timedThumbnailList.size();
        List<TimedThumbnail> selectedTimedThumbnailSublist;

        if (currentListSize > numberOfImagesToPrefetch) {

            selectedTimedThumbnailSublist = new ArrayList<>();
            float delta = (float) currentListSize / numberOfImagesToPrefetch;

            float floatIndex = 0F;
            for (int i = 0; i < numberOfImagesToPrefetch; i++) {
                selectedTimedThumbnailSublist.add(timedThumbnailList.get((int) floatIndex));
                floatIndex += delta;
            }
        } else {
            selectedTimedThumbnailSublist = timedThumbnailList;
        }

        return selectedTimedThumbnailSublist;
    }

    private void prefetchInitialImages(@NonNull List<TimedThumbnail> timedThumbnailSublist) {
        for (TimedThumbnail timedThumbnail : timedThumbnailSublist) {
            this.fetchTimedThumbnail(timedThumbnail);
        }
    }

    private void fetchTimedThumbnail(@NonNull TimedThumbnail timedThumbnail) {
        if (timedThumbnail != TimedThumbnail.EMPTY) {
            this.mPicasso.load(timedThumbnail.getThumbnailUri()).fetch();
        }
    }
}
