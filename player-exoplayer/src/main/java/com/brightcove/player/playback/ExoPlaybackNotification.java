package com.brightcove.player.playback;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerNotificationManager;

import com.brightcove.player.view.BaseVideoView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A {@link PlaybackNotification} drawn by media3's {@link PlayerNotificationManager} for an
 * {@link ExoMediaPlayback}. While the notification shows, a {@link MediaPlaybackService} runs,
 * bound to it and told the playback, in the foreground as long as playback is ongoing.
 * <p>
 * Install it with {@code playback.setPlaybackNotification(notification)}: a playback that starts
 * playing hands itself to the notification ({@link #setPlayback}).
 */
public class ExoPlaybackNotification implements PlaybackNotification {

    /** Used when the config has no adapter: the interface's defaults. */
    private static final MediaDescriptionAdapter DEFAULT_ADAPTER = new MediaDescriptionAdapter() {
    };

    private final Context context;
    /** The view whose activity the notification's default content intent reopens. Weak: the
     * notification is kept in a static field of ExoMediaPlayback. */
    private final WeakReference<BaseVideoView> viewReference;

    private PlaybackNotificationConfig config;
    private PlayerNotificationManager manager;
    private StreamType[] streamTypes;
    private MediaPlayback<?> playback;
    private boolean visible;

    /** The last large-icon callback: NotificationImageTask only holds it weakly. */
    private PlaybackNotification.MediaDescriptionAdapter.BitmapCallback largeIconCallback;

    private boolean serviceBound;
    @Nullable
    private MediaPlaybackService service;
    private Notification lastNotification;
    private boolean lastOngoing;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder is ignored, and service stays null.
            if (!(binder instanceof MediaPlaybackService.Binder)) {
                return;
            }
            service = ((MediaPlaybackService.Binder) binder).getService();
            if (service != null) {
                // The playback may have been set before the bind completed.
                service.setMediaPlayback(playback);
                // Started with startForegroundService, it must enter the foreground even if
                // playback has paused meanwhile.
                service.startForeground(config.notificationId, lastNotification);
                service.isForegroundService = true;
                // Playback paused before the connection arrived, so leave the foreground right
                // away to let the paused notification be swiped away.
                if (!lastOngoing) {
                    updateForeground();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true here: the binding remains, and BIND_AUTO_CREATE brings a new
            // onServiceConnected if the service is recreated.
            service = null;
        }
    };

    public ExoPlaybackNotification(@NonNull Context context) {
        this(context, null);
    }

    /**
     * @param view the view the playback shows in; tapping the notification reopens its activity
     *             with the {@link Extras} that {@link OnRestorePlaybackHandler} looks for.
     */
    public ExoPlaybackNotification(@NonNull BaseVideoView view) {
        this(view.getContext(), view);
    }

    private ExoPlaybackNotification(Context context, @Nullable BaseVideoView view) {
        // The application context outlives the activity. It starts, binds and unbinds the service
        // and builds the pending intents.
        this.context = context.getApplicationContext();
        this.viewReference = new WeakReference<>(view);
        setConfig(new PlaybackNotificationConfig(context));
    }

    @Override
    public void setConfig(PlaybackNotificationConfig config) {
        // Builder values cannot change on a built manager: rebuild it and move the player over.
        boolean wasVisible = visible;
        if (manager != null) {
            manager.setPlayer(null);
        }
        this.config = config;
        manager = new PlayerNotificationManager.Builder(config.context, config.notificationId, config.channelId)
                .setChannelNameResourceId(config.channelNameResourceId)
                .setChannelImportance(config.channelImportance)
                .setSmallIconResourceId(config.smallIconResourceId)
                .setMediaDescriptionAdapter(new AdapterBridge())
                .setNotificationListener(new ListenerBridge())
                .build();
        manager.setUsePlayPauseActions(config.usePlayPauseActions);
        manager.setUseNextAction(config.useNextAction);
        manager.setUsePreviousAction(config.usePreviousAction);
        manager.setUseNextActionInCompactView(config.useNextActionInCompactView);
        manager.setUsePreviousActionInCompactView(config.usePreviousActionInCompactView);
        manager.setUseFastForwardAction(config.useFastForwardAction);
        manager.setUseFastForwardActionInCompactView(config.useFastForwardActionInCompactView);
        manager.setUseRewindAction(config.useRewindAction);
        manager.setUseRewindActionInCompactView(config.useRewindActionInCompactView);
        manager.setColorized(config.colorized);
        manager.setColor(config.color);
        manager.setPriority(config.priority);
        manager.setVisibility(config.visibility);
        setStreamTypes(config.types);
        if (wasVisible) {
            show();
        }
    }

    @Override
    public void setStreamTypes(StreamType... types) {
        streamTypes = types;
    }

    @Override
    public StreamType[] getStreamTypes() {
        return streamTypes;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Shows the notification for the playback's player when what it plays is one of the stream
     * types; false (nothing shown) otherwise.
     */
    @Override
    public boolean show() {
        // False until a playback has been handed over with setPlayback and its player exists.
        if (!(playback instanceof ExoMediaPlayback) || playback.getPlayer() == null) {
            return false;
        }
        ExoMediaPlayback exoMediaPlayback = (ExoMediaPlayback) playback;
        StreamType type = exoMediaPlayback.getCurrentlyPlayingStreamType();
        // With a null stream-type array, nothing is ever shown.
        if (type == null || streamTypes == null || !Arrays.asList(streamTypes).contains(type)) {
            return false;
        }
        manager.setPlayer(exoMediaPlayback.getPlayer());
        manager.setMediaSessionToken(exoMediaPlayback.getMediaSession().getPlatformToken());
        return true;
    }

    @Override
    public void cancel() {
        // The manager cancels the notification and reports it to the listener bridge.
        manager.setPlayer(null);
    }

    @Override
    public void setPlayback(MediaPlayback<?> playback) {
        this.playback = playback;
        // Only updates the service. The notification is not shown here.
        if (service != null) {
            service.setMediaPlayback(playback);
        }
    }

    @Override
    public MediaPlayback<?> getPlayback() {
        return playback;
    }

    private MediaDescriptionAdapter adapter() {
        return config.adapter != null ? config.adapter : DEFAULT_ADAPTER;
    }

    /**
     * Opens the activity holding the view, marked with the {@link Extras}; null without a view
     * in an activity.
     */
    @Nullable
    private PendingIntent createRestoreIntent() {
        BaseVideoView view = viewReference.get();
        Activity activity = view == null ? null : findActivity(view.getContext());
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(context, activity.getClass())
                .putExtra(Extras.NOTIFICATION, true)
                .putExtra(Extras.VIEW_ID, view.getId())
                .putExtra(Extras.CLASS_NAME, activity.getClass().getName())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id is the request code, so each rebuild replaces the extras of the
        // existing pending intent instead of adding a second one.
        return PendingIntent.getActivity(context, config.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Nullable
    private static Activity findActivity(Context context) {
        // Walks the wrapper chain down to an Activity. A base context that is not a wrapper ends
        // the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void onPosted(Notification notification, boolean ongoing) {
        lastNotification = notification;
        lastOngoing = ongoing;
        // Service null with serviceBound true means the connection is still pending. Its callback
        // applies the recorded state.
        if (!serviceBound) {
            if (!ongoing) {
                // The service runs only once playback goes on.
                return;
            }
            Intent intent = new Intent(context, MediaPlaybackService.class);
            // A service started this way must call startForeground soon after. onServiceConnected
            // does that with the latest notification.
            ContextCompat.startForegroundService(context, intent);
            // While the bind is pending, serviceBound is true but service is still null. Later
            // posts only record lastNotification and lastOngoing, which onServiceConnected
            // applies. If bindService returns false, the next ongoing post tries to start and bind
            // again.
            serviceBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else if (service != null) {
            updateForeground();
        }
    }

    /** In the foreground while playback goes on; paused, the notification can be swiped away. */
    private void updateForeground() {
        if (lastOngoing) {
            service.startForeground(config.notificationId, lastNotification);
            service.isForegroundService = true;
        } else if (service.isForegroundService) {
            // DETACH keeps the notification on screen but unties it from the service. This only
            // runs if the service was in the foreground.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
            service.isForegroundService = false;
        }
    }

    private void onCancelled() {
        if (service != null) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
            service.isForegroundService = false;
            // Cleared here so that updateForeground and setPlayback stop touching the stopped
            // service.
            service = null;
        }
        // The service was both started and bound, so it is unbound and also stopped. Unbinding
        // uses the same application context that bound it.
        if (serviceBound) {
            serviceBound = false;
            context.unbindService(connection);
            context.stopService(new Intent(context, MediaPlaybackService.class));
        }
    }

    private class AdapterBridge implements PlayerNotificationManager.MediaDescriptionAdapter {

        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            return adapter().getCurrentContentTitle(playback);
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            PendingIntent intent = adapter().createCurrentContentIntent(playback);
            // If the adapter supplies no intent, the restore intent is used. That can also be
            // null, and then the notification has no content intent.
            return intent != null ? intent : createRestoreIntent();
        }

        @Nullable
        @Override
        public CharSequence getCurrentContentText(Player player) {
            return adapter().getCurrentContentText(playback);
        }

        @Nullable
        @Override
        public CharSequence getCurrentSubText(Player player) {
            return adapter().getCurrentSubText(playback);
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // media3 ignores a null bitmap.
            largeIconCallback = callback::onBitmap;
            return adapter().getCurrentLargeIcon(playback, largeIconCallback);
        }
    }

    private class ListenerBridge implements PlayerNotificationManager.NotificationListener {

        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Set before the user listener runs, so isVisible already reports the new state inside
            // its callback.
            visible = true;
            if (config.notificationListener != null) {
                config.notificationListener.onNotificationPosted(notificationId, notification, ongoing);
            }
            onPosted(notification, ongoing);
        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Cleared before onCancelled, so a setConfig started from the user listener will not
            // re-show the notification.
            visible = false;
            if (config.notificationListener != null) {
                config.notificationListener.onNotificationCancelled(notificationId, dismissedByUser);
            }
            onCancelled();
        }
    }
}
