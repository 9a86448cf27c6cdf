package com.brightcove.player.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View.MeasureSpec;

/**
 * {@hide}
 */
public class LayoutUtil {
    /**
     * @param measureSpec the mode part of a measure spec, as taken from View.MeasureSpec.getMode.
     * @return the name of the matching MeasureSpec mode, or null if the mode is not known.
     */
    public static String getSpecMode(int measureSpec) {
        // Only the three MeasureSpec mode constants are matched, so a full measure spec that still
        // carries its size bits falls to the default and gives null.
        switch (measureSpec) {
            case MeasureSpec.AT_MOST:
                return "MeasureSpec.AT_MOST";
            case MeasureSpec.EXACTLY:
                return "MeasureSpec.EXACTLY";
            case MeasureSpec.UNSPECIFIED:
                return "MeasureSpec.UNSPECIFIED";
            default:
                return null;
        }
    }

    /**
     * @param context the context whose configuration is checked.
     * @return true if the screen size is large or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Masking keeps only the size bits of screenLayout; the size constants rise in order, so
        // the comparison accepts large and xlarge alike.
        if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else {
            return false;
        }
    }
}
