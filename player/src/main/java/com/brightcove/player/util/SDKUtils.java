package com.brightcove.player.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device checks.
 */
public final class SDKUtils {

    private SDKUtils() {
    }

    /**
     * True when the device's UI mode type is television.
     */
    public static boolean checkTvMode(Context context) {
        // A null context reports "not a TV" rather than throwing.
        if (context == null) {
            return false;
        }
        int uiMode = context.getResources().getConfiguration().uiMode;
        // uiMode packs the type bits together with the night-mode bits. The mask keeps only the
        // type, so a TV in night mode still matches.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
