package com.brightcove.player.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The {@link android.app.Service} that hosts a {@link MediaPlayback}.
 */
public class MediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    private MediaPlayback<?> playback;
    public boolean isForegroundService;

    public MediaPlaybackService() {
        isForegroundService = false;
    }

    /**
     * Set the {@link MediaPlayback} used by this service. The {@link MediaPlayback} is released
     * when {@link #onTaskRemoved(Intent)} is called.
     *
     * @param playback The {@link MediaPlayback} to service.
     */
    public void setMediaPlayback(MediaPlayback<?> playback) {
        Log.d(TAG, "setMediaPlayback() called with: playback = [" + playback + "]");
        this.playback = playback;
    }

    @Override
    public @Nullable IBinder onBind(Intent intent) {
        // Each bind returns a new Binder, so clients must not compare binders for identity.
        return new Binder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed for memory, without
        // redelivering the last intent.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (playback != null) {
            playback.onTaskRemoved(rootIntent);
            // Clearing the field hands the playback off exactly once; a second task removal finds
            // null and does nothing.
            playback = null;
        }
    }

    /**
     * The service's {@link IBinder}, holding a weak reference to the service.
     */
    public final static class Binder extends android.os.Binder {
        private final WeakReference<MediaPlaybackService> serviceRef;

        public Binder(MediaPlaybackService service) {
            // A weak reference lets the service be collected even while a client still holds this
            // binder; getService() then returns null, so callers must check for it.
            serviceRef = new WeakReference<>(service);
        }
        public MediaPlaybackService getService() {
            return serviceRef.get();
        }
    }

}
