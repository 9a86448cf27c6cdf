package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.math.MathUtils;

import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class decides which thumbnail will be chosen based on the device screen.
 */
public class ScreenSizeThumbnailFormatSelector implements PreviewThumbnailFormatSelector {

    private final int mScreenWidth;
    private final int mScreenHeight;
    private final float mFactor;

    /**
     * This method creates a {@link ScreenSizeThumbnailFormatSelector} object with the default
     * factor which is 0.25. This factor is used to decide which image should be chosen by the player.
     * @return a {@link ScreenSizeThumbnailFormatSelector} object.
     */
    public static ScreenSizeThumbnailFormatSelector create(Context context) {
        final float defaultFactor = 0.25f;
        return create(context, defaultFactor);
    }

    /**
     * This method creates a {@link ScreenSizeThumbnailFormatSelector} object with a given factor.
     * This factor is used to decide which image should be chosen by the player.
     * @param factor used to choose the proper image size.
     * @return a {@link ScreenSizeThumbnailFormatSelector} object.
     */
    public static ScreenSizeThumbnailFormatSelector create(Context context,
            @FloatRange(from = 0, to = 1) float factor) {
        // Out-of-range factors are clamped, so 0 makes the target area zero and 1 uses the full
        // screen area.
        factor = MathUtils.clamp(factor, 0, 1);
        int screenWidth;
        int screenHeight;
        // Need to get the real size in case the device has a navigation bar
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            // getRealSize includes system decoration such as the navigation bar, unlike the
            // display metrics fallback.
            display.getRealSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            // Fall back to the system display metrics.
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        return new ScreenSizeThumbnailFormatSelector(screenWidth, screenHeight, factor);
    }

    @VisibleForTesting
    ScreenSizeThumbnailFormatSelector(int screenWidth, int screenHeight, float factor) {
        mFactor = factor;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    @Override
    @NonNull
    public PreviewThumbnailFormat select(@NonNull List<PreviewThumbnailFormat> previewThumbnailFormatList) {
        PreviewThumbnailFormat previewThumbnailFormat = PreviewThumbnailFormat.EMPTY;
        // Sorting ascending by pixel area lets the loop below end on the largest format that still
        // fits; this sorts the caller's list in place.
        Collections.sort(previewThumbnailFormatList, new SortFormatByImageSize());
        // Target area is a fraction of each screen side. For example, a 1920x1080 screen with
        // factor 0.25 gives 480 * 270 = 129600 pixels.
        long targetImageSize = (long) (mScreenWidth * mFactor * mScreenHeight * mFactor);
        for (PreviewThumbnailFormat format : previewThumbnailFormatList) {
            // The smallest format is taken first, so an oversized-only list still yields a format;
            // only an empty list returns EMPTY.
            if (previewThumbnailFormat == PreviewThumbnailFormat.EMPTY) {
                previewThumbnailFormat = format;
            }

            // The product is computed in int before widening to long, so very large dimensions
            // would wrap.
            long thumbnailImageSize = format.getWidth() * format.getHeight();

            // Because the list is ascending, each match replaces a smaller one and the last match
            // is the largest within the target.
            if (thumbnailImageSize <= targetImageSize) {
                previewThumbnailFormat = format;
            }
        }

        return previewThumbnailFormat;
    }

    /**
     * Orders formats by width times height, smallest first; equal areas keep their relative order
     * under Collections.sort.
     */
    private class SortFormatByImageSize implements Comparator<PreviewThumbnailFormat> {
        @Override
        public int compare(PreviewThumbnailFormat first, PreviewThumbnailFormat second) {
            long firstImageSize = first.getWidth() * first.getHeight();
            long secondImageSize = second.getWidth() * second.getHeight();
            return Long.compare(firstImageSize, secondImageSize);
        }
    }
}
