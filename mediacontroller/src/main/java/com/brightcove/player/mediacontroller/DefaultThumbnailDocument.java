/*
 * Holds a filtered thumbnail list sorted by start time and finds the thumbnail that covers a given
 * time. The constructor copies and sorts the filter's output and records overall bounds from the
 * first entry's start and the last entry's end. get rejects times outside those bounds, then scans
 * in order and returns the first entry whose inclusive range contains the time, or
 * TimedThumbnail.EMPTY. Because both ends are inclusive, with ranges 0–5000 and 5000–10000,
 * get(5000) returns the first range.
 */
package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DefaultThumbnailDocument implements ThumbnailDocument {

    @NonNull
    private final List<TimedThumbnail> timedThumbnailList;
    private final long globalStartTime;
    private final long globalEndTime;

    public DefaultThumbnailDocument(@NonNull List<TimedThumbnail> timedThumbnailList,
                                    @NonNull TimedThumbnailFilter timedThumbnailFilter) {
        Objects.requireNonNull(timedThumbnailList, "TimedThumbnail list cannot be null");
        Objects.requireNonNull(timedThumbnailFilter, "TimedThumbnailFilter cannot be null");
        // Copies the filter's result so that sorting never reorders the list the filter returned.
        this.timedThumbnailList = new ArrayList<>(timedThumbnailFilter.filter(timedThumbnailList));
        Collections.sort(this.timedThumbnailList, new StartTimeComparator());

        if (this.timedThumbnailList.isEmpty()) {
            // -1 marks an empty document; get still returns EMPTY for any time, because the scan
            // finds nothing.
            globalStartTime = -1;
            globalEndTime = -1;
        } else {
            this.globalStartTime = this.timedThumbnailList.get(0).getStartTime();
            // Taken from the last entry by start time, which need not be the largest end time in
            // the list.
            this.globalEndTime = this.timedThumbnailList.get(this.timedThumbnailList.size() - 1).getEndTime();
        }

    }

    @Override
    @NonNull
    public TimedThumbnail get(long timeInMillis) {
        TimedThumbnail foundThumbnail = TimedThumbnail.EMPTY;

        if (isWithinTimeBoundaries(timeInMillis, globalStartTime, globalEndTime)) {
            for (TimedThumbnail timedThumbnail : timedThumbnailList) {
                if (isWithinTimeBoundaries(timeInMillis, timedThumbnail.getStartTime(), timedThumbnail.getEndTime())) {
                    foundThumbnail = timedThumbnail;
                    break;
                }
            }
        }
        return foundThumbnail;
    }

    @NonNull
    @Override
    public List<TimedThumbnail> getAll() {
        // Returns the sorted list itself, not a copy.
        return this.timedThumbnailList;
    }

    private boolean isWithinTimeBoundaries(long timeInMillis, long startTime, long endTime) {
        return (timeInMillis >= startTime && timeInMillis <= endTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DefaultThumbnailDocument that = (DefaultThumbnailDocument) o;
        return globalStartTime == that.globalStartTime &&
                globalEndTime == that.globalEndTime &&
                timedThumbnailList.equals(that.timedThumbnailList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timedThumbnailList, globalStartTime, globalEndTime);
    }

    /**
     * Orders by start time alone and compares instead of subtracting, so long values cannot
     * overflow. Equal starts compare as 0 and keep their filter order under the stable sort.
     */
    public static class StartTimeComparator implements Comparator<TimedThumbnail> {
        @Override
        public int compare(TimedThumbnail o1, TimedThumbnail o2) {
            int result = 0;
            if (o1.getStartTime() < o2.getStartTime()) {
                result = -1;
            } else if (o1.getStartTime() > o2.getStartTime()) {
                result = 1;
            }
            return result;
        }
    }
}
