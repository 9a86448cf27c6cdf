/*
 * Resamples long thumbnail lists into equal-length slots. A list of fewer than 50 entries is
 * returned as the same list object. Otherwise the list is cut into continuous segments, their
 * spans are summed and divided by 50 to give the slot length, and each entry whose start reaches
 * the end of the last slot opens a new slot with that entry's URI. The gap before each segment is
 * added to accumulated, so gaps carry over onto the output timeline.
 */
package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class DefaultTimedThumbnailFilter implements TimedThumbnailFilter {

    public static final int MAX_NUMBER_OF_TIMED_THUMBNAILS = 50;

    @Override
    @NonNull
    public List<TimedThumbnail> filter(@NonNull List<TimedThumbnail> originalTimedThumbnailList) {
        Objects.requireNonNull(originalTimedThumbnailList, "List of TimedThumbnail cannot be null");
        List<TimedThumbnail> filteredTimedThumbnailList = originalTimedThumbnailList;
        if (originalTimedThumbnailList.size() >= MAX_NUMBER_OF_TIMED_THUMBNAILS) {
            List<List<TimedThumbnail>> listOfTimedThumbnailLists = this.splitDiscontinuities(originalTimedThumbnailList);
            long duration = this.calculateThumbnailDuration(listOfTimedThumbnailLists);
            // Integer division. For example, 100 contiguous 1000 ms entries starting at 0 give a
            // duration of 100000 and a slot length of 2000, so entries 0, 2, 4 up to 98 each open
            // a slot, for 50 slots.
            long delta = duration / MAX_NUMBER_OF_TIMED_THUMBNAILS;

            filteredTimedThumbnailList = new ArrayList<>();
            long startTime;
            long accumulated = 0;
            long lastMax = 0;
            for (List<TimedThumbnail> timedThumbnailList : listOfTimedThumbnailLists) {
                startTime = getMin(timedThumbnailList);
                // Distance from the previous segment's end (or from 0 for the first segment) to
                // this segment's start. Adding it lets a slot jump over the gap; for example, a
                // first segment starting at 3000 begins its first slot at 3000.
                long gap = startTime - lastMax;
                lastMax = getMax(timedThumbnailList);
                accumulated += gap;

                for (TimedThumbnail timedThumbnail : timedThumbnailList) {
                    startTime = timedThumbnail.getStartTime();
                    // A source thumbnail starts a new slot only once its start reaches the end of
                    // the last slot. The slot is built with the old accumulated value as its start
                    // before the increment.
                    if (filteredTimedThumbnailList.size() == 0 ||
                            startTime >= accumulated) {
                        filteredTimedThumbnailList.add(new TimedThumbnail(accumulated,
                                accumulated += delta,
                                timedThumbnail.getThumbnailUri()));
                    }
                }
            }
        }
        return filteredTimedThumbnailList;
    }

    private long getMin(List<TimedThumbnail> timedThumbnailList) {
        return timedThumbnailList.get(0).getStartTime();
    }


    private long getMax(List<TimedThumbnail> timedThumbnailList) {
        return timedThumbnailList.get(timedThumbnailList.size() - 1).getEndTime();
    }

    @VisibleForTesting
    @NonNull
    List<List<TimedThumbnail>> splitDiscontinuities(List<TimedThumbnail> timedThumbnailList) {
        List<List<TimedThumbnail>> splitListByDiscontinuities = new ArrayList<>();
        ListIterator<TimedThumbnail> iterator = timedThumbnailList.listIterator();
        long lastEndTime = -1;
        int lastSplitIndex = 0;

        while (iterator.hasNext()) {
            int currentIndex = iterator.nextIndex();
            TimedThumbnail timedThumbnail = iterator.next();
            long endTime = timedThumbnail.getEndTime();

            if (lastEndTime != -1) {
                if (lastEndTime != timedThumbnail.getStartTime()) {
                    List<TimedThumbnail> list = timedThumbnailList.subList(lastSplitIndex, currentIndex);
                    splitListByDiscontinuities.add(list);
                    lastSplitIndex = currentIndex;
                }
            }
            lastEndTime = endTime;
        }

        splitListByDiscontinuities.add(timedThumbnailList.subList(lastSplitIndex, timedThumbnailList.size()));

        return splitListByDiscontinuities;
    }

    /**
     * Sum of the segment spans, leaving out the gaps between segments; the example above gives 20
     * + 5 = 25.
     */
    private long calculateThumbnailDuration(@NonNull List<List<TimedThumbnail>> listOfTimedThumbnailLists) {
        long duration = 0;
        for (List<TimedThumbnail> timedThumbnailList : listOfTimedThumbnailLists) {
            duration += calculateSingleListDuration(timedThumbnailList);
        }
        return duration;
    }

    private long calculateSingleListDuration(List<TimedThumbnail> timedThumbnailList) {
        long startTime = getMin(timedThumbnailList);
        long endTime = getMax(timedThumbnailList);
        return endTime - startTime;
    }
}
