/*
 * Keeps one Context in a static field so code without its own Context can reach resources and
 * strings. setContext must run first, or getResources and getString log an error and return null.
 */
package com.brightcove.player.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ContextUtil {

    private static final String TAG = ContextUtil.class.getSimpleName();
    /**
     * Shared by every caller and null until setContext runs; a later call replaces it.
     */
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextUtil.context = context;
    }

    public static Resources getResources() {
        Resources result = null;

        if (context != null) {
            result = context.getResources();
        } else {
            Log.e(TAG, "ContextUtil needs to be initialized before using getResources()");
        }

        return result;
    }

    public static String getString(int resource) {
        String result = null;

        if (context != null) {
            // Resource lookup failures come from Context.getString, not from this check.
            result = context.getString(resource);
        } else {
            Log.e(TAG, "ContextUtil needs to be initialized before using getString()");
        }

        return result;
    }
}
