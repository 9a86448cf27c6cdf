package com.brightcove.player.playback;

import android.app.Notification;

/**
 * A listener for notification events forwarded by the Notification Manager, to notify
 * the posting or removal of a notification
 */
public interface BrightcoveNotificationListener {

    /**
     * Default no-op, so a listener only overrides the callbacks it needs; ongoing is passed
     * through as given.
     */
    default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        // no op
    }

    default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
        // no op
    }

}
