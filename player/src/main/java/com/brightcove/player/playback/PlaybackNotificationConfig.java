/*
 * Mutable settings for a playback notification, exposed as public fields. The constructor fills
 * every field with a default except adapter and notificationListener. Each setter assigns one
 * field without validation and returns this, so calls can be chained. Fields can also be written
 * directly, bypassing the setters.
 */
package com.brightcove.player.playback;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brightcove.player.R;

/**
 * A class including notification information
 */
public class PlaybackNotificationConfig {

    /**
     * Holds the application context rather than the one passed in, so this object keeps no
     * reference to a passed Activity.
     */
    public final Context context;

    /**
     * The constructor leaves this null, and it stays null until setAdapter is called.
     */
    public PlaybackNotification.MediaDescriptionAdapter adapter;
    /**
     * The constructor leaves this null, and it stays null until setNotificationListener is called.
     */
    public BrightcoveNotificationListener notificationListener;

    /**
     * Starts as PlaybackNotification.DEFAULT_NOTIFICATION_ID.
     */
    public int notificationId;

    /**
     * Holds an unresolved string resource id, whereas channelId is resolved to text in the
     * constructor.
     */
    public int channelNameResourceId;

    public int channelImportance;

    public int smallIconResourceId;

    public int color;

    public int priority;

    public int visibility;

    /**
     * Defaults: play/pause on, next and previous on, next shown in the compact view but previous
     * not, and fast-forward and rewind off everywhere.
     */
    public boolean usePlayPauseActions;
    public boolean useNextAction;
    public boolean usePreviousAction;
    public boolean useNextActionInCompactView;
    public boolean usePreviousActionInCompactView;
    public boolean useFastForwardAction;
    public boolean useFastForwardActionInCompactView;
    public boolean useRewindAction;
    public boolean useRewindActionInCompactView;
    public boolean colorized;
    public String channelId;

    /**
     * Stream types the notification is meant for. Only the three audio types are set by default,
     * so video streams are excluded unless this is changed.
     */
    public PlaybackNotification.StreamType[] types;

    public PlaybackNotificationConfig(Context context) {
        this.context = context.getApplicationContext();
        this.notificationId = PlaybackNotification.DEFAULT_NOTIFICATION_ID;
        this.channelNameResourceId = R.string.brightcove_notification_channel;
        // Resolves the channel id immediately, using the caller's context rather than the stored
        // application context.
        this.channelId = context.getString(R.string.brightcove_channel_id);
        this.smallIconResourceId = R.drawable.ic_play_arrow_24dp;
        this.channelImportance = NotificationManagerCompat.IMPORTANCE_LOW;
        this.usePlayPauseActions = true;
        this.useNextAction = true;
        this.usePreviousAction = true;
        this.useNextActionInCompactView = true;
        this.usePreviousActionInCompactView = false;
        this.useFastForwardAction = false;
        this.useFastForwardActionInCompactView = false;
        this.useRewindAction = false;
        this.useRewindActionInCompactView = false;
        this.colorized = true;
        // An alpha of 255 makes the default color fully opaque.
        this.color = Color.argb(255, 6, 234, 229);
        this.priority = NotificationCompat.PRIORITY_DEFAULT;
        this.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        this.types = new PlaybackNotification.StreamType[]{
            PlaybackNotification.StreamType.Audio,
            PlaybackNotification.StreamType.AudioLive,
            PlaybackNotification.StreamType.AudioLiveDvr,
        };
    }

    /**
     * Sets the channel id
     */
    public PlaybackNotificationConfig setChannelId(String channelId) {
        // Overwrites the resource-based default, with no null check.
        this.channelId = channelId;
        return this;
    }

    public PlaybackNotificationConfig setAdapter(PlaybackNotification.MediaDescriptionAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public PlaybackNotificationConfig setNotificationListener(BrightcoveNotificationListener notificationListener) {
        this.notificationListener = notificationListener;
        return this;
    }

    public PlaybackNotificationConfig setNotificationId(int notificationId) {
        this.notificationId = notificationId;
        return this;
    }

    public PlaybackNotificationConfig setChannelNameResourceId(int channelNameResourceId) {
        this.channelNameResourceId = channelNameResourceId;
        return this;
    }

    public PlaybackNotificationConfig setChannelImportance(int channelImportance) {
        this.channelImportance = channelImportance;
        return this;
    }

    /**
     * This setter and those after it, except setStreamTypes, are final and cannot be overridden by
     * subclasses. The earlier setters can be.
     */
    public final PlaybackNotificationConfig setSmallIcon(@DrawableRes int smallIconResourceId) {
        this.smallIconResourceId = smallIconResourceId;
        return this;
    }

    public final PlaybackNotificationConfig setUseNextAction(boolean useNextAction) {
        this.useNextAction = useNextAction;
        return this;
    }

    public final PlaybackNotificationConfig setUsePreviousAction(boolean usePreviousAction) {
        this.usePreviousAction = usePreviousAction;
        return this;
    }

    public final PlaybackNotificationConfig setUseNextActionInCompactView(boolean useNextActionInCompactView) {
        this.useNextActionInCompactView = useNextActionInCompactView;
        return this;
    }

    public final PlaybackNotificationConfig setUsePreviousActionInCompactView(boolean usePreviousActionInCompactView) {
        this.usePreviousActionInCompactView = usePreviousActionInCompactView;
        return this;
    }

    public final PlaybackNotificationConfig setUseFastForwardAction(boolean useFastForwardAction) {
        this.useFastForwardAction = useFastForwardAction;
        return this;
    }

    public final PlaybackNotificationConfig setUseRewindAction(boolean useRewindAction) {
        this.useRewindAction = useRewindAction;
        return this;
    }

    public final PlaybackNotificationConfig setUseFastForwardActionInCompactView(boolean useFastForwardActionInCompactView) {
        this.useFastForwardActionInCompactView = useFastForwardActionInCompactView;
        return this;
    }

    public final PlaybackNotificationConfig setUseRewindActionInCompactView(boolean useRewindActionInCompactView) {
        this.useRewindActionInCompactView = useRewindActionInCompactView;
        return this;
    }

    public final PlaybackNotificationConfig setUsePlayPauseActions(boolean usePlayPauseActions) {
        this.usePlayPauseActions = usePlayPauseActions;
        return this;
    }

    public final PlaybackNotificationConfig setColorized(boolean colorized) {
        this.colorized = colorized;
        return this;
    }

    /**
     * Expects a packed ARGB int, the same form Color.argb produces for the default.
     */
    public final PlaybackNotificationConfig setColor(int color) {
        this.color = color;
        return this;
    }

    public final PlaybackNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final PlaybackNotificationConfig setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    /**
     * Stores the array as passed, so later changes to an array the caller passed in show up here.
     * A call with no arguments stores an empty array rather than null.
     */
    public PlaybackNotificationConfig setStreamTypes(PlaybackNotification.StreamType... types) {
        this.types = types;
        return this;
    }

}
