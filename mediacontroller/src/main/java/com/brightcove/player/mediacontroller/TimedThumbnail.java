/*
 * Holds one preview image URI and the video span it covers, in milliseconds, as an immutable
 * value. Equality uses all three fields, so two instances built from the same cue compare equal. A
 * real thumbnail with zero times and an empty URI would also equal EMPTY, which is why EMPTY is
 * compared by identity.
 */
package com.brightcove.player.mediacontroller;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A preview image and the span of the video, in milliseconds, that it stands for.
 */
public class TimedThumbnail {

    /**
     * No thumbnail; compared by identity.
     */
    public static final TimedThumbnail EMPTY = new TimedThumbnail(0, 0, Uri.EMPTY);

    private final long startTime;
    private final long endTime;
    @NonNull
    private final Uri thumbnailUri;

    public TimedThumbnail(long startTime, long endTime, @NonNull Uri thumbnailUri) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.thumbnailUri = thumbnailUri;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @NonNull
    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedThumbnail)) return false;
        TimedThumbnail that = (TimedThumbnail) o;
        return startTime == that.startTime && endTime == that.endTime && thumbnailUri.equals(that.thumbnailUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal thumbnails land in the same
        // hash bucket.
        return Objects.hash(startTime, endTime, thumbnailUri);
    }

    @Override
    public String toString() {
        return "TimedThumbnail{" + startTime + "-" + endTime + ", " + thumbnailUri + "}";
    }
}
