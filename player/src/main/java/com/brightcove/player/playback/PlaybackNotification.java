package com.brightcove.player.playback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpService;
import com.brightcove.player.view.BaseVideoView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Objects;

/**
 * Interface with all the methods that needs to be implemented for showing a
 * notification for a player
 */
public interface PlaybackNotification {

    /**
     * Used as the notification id unless the config sets another one.
     */
    int DEFAULT_NOTIFICATION_ID = 745815;

    /**
     * Sets the given configuration to the notification
     *
     * @param config
     *     the notification configuration
     */
    void setConfig(PlaybackNotificationConfig config);

    /**
     * Specifies which (if any) stream types the notification should be shown for.
     *
     * @param types
     *     an array of stream types
     */
    void setStreamTypes(StreamType... types);

    /**
     * Returns an array of stream types.
     *
     * @return the stream types
     */
    StreamType[] getStreamTypes();

    /**
     * Verifies if the  notification is visible
     *
     * @return <code>true</code> if it is visible and <code>false</code> otherwise
     */
    boolean isVisible();

    /**
     * Shows the notification in the notification panel
     *
     * @return Verifies if the notification was shown successfully or not.
     */
    boolean show();

    /**
     * Cancels the notification
     */
    void cancel();

    /**
     * Sets the media player on the notification
     *
     * @param playback
     *     the player to be used
     */
    void setPlayback(MediaPlayback<?> playback);

    /**
     * Returns the current media player
     */
    MediaPlayback<?> getPlayback();

    enum StreamType {
        Audio,
        Video,
        AudioLive,
        VideoLive,
        AudioLiveDvr,
        VideoLiveDvr
    }

    class Extras {

        /**
         * All extras share this prefix to keep their keys apart from other intent extras.
         */
        private static final String PREFIX = "brightcove_";

        public static final String NOTIFICATION = PREFIX + "notification";

        public static final String VIEW_ID = PREFIX + "view_id";

        public static final String CLASS_NAME = PREFIX + "class_name";

    }

    /**
     * Interface to provide adapters
     */
    interface MediaDescriptionAdapter {

        /**
         * Gets the current content title.
         *
         * @return the content title
         */
        default CharSequence getCurrentContentTitle(MediaPlayback<?> playback) {
            // A missing current video yields a null title rather than an exception.
            Video video = playback.getCurrentVideo();
            return video == null ? null : video.getName();
        }

        /**
         * Called when a click in the notification is performed.
         *
         * @param playback
         *     the player to be used
         */
        @Nullable
        default PendingIntent createCurrentContentIntent(MediaPlayback<?> playback) {
            return null;
        }

        /**
         * Overrides the current content text of the notification.
         *
         * @param playback
         *     the player to be used
         *
         * @return the current content text
         */
        @Nullable
        default CharSequence getCurrentContentText(MediaPlayback<?> playback) {
            Video video = playback.getCurrentVideo();
            return video == null ? null : video.getDescription();
        }

        /**
         * Overrides the current sub text of the notification.
         *
         * @param playback
         *     the player to be used
         *
         * @return the current sub text
         */
        @Nullable
        default CharSequence getCurrentSubText(MediaPlayback<?> playback) {
            return null;
        }

        /**
         * Gets the current large icon.
         *
         * @param playback
         *     the player to be used
         * @param callback
         *     the callback to be called when the bitmap is ready / downloaded
         *
         * @return if the bitmap is available it should be returned. Otherwise it
         * could returns null and the image will be downloaded
         */
        @Nullable
        default Bitmap getCurrentLargeIcon(MediaPlayback<?> playback, BitmapCallback callback) {
            // Returns a cached bitmap when one is ready; otherwise returns null and delivers the
            // image later through the callback.
            return NotificationImageLoader.getCurrentLargeIcon(playback, callback);
        }

        /**
         * A listener interface for getting notifications when the image is ready
         */
        interface BitmapCallback {

            void onLargeIcon(Bitmap bitmap);

        }

    }

    class NotificationImageLoader {

        /**
         * Holds one entry only, keyed by video id, so switching videos drops the previous image.
         */
        private static Pair<String, Bitmap> cachedBitmap;

        public static void clearCache() {
            cachedBitmap = null;
        }

        public static Bitmap getCurrentLargeIcon(MediaPlayback<?> playback, MediaDescriptionAdapter.BitmapCallback callback) {
            Video video = playback.getCurrentVideo();
            // With no current video nothing is loaded and the callback is never called.
            if (video == null) return null;
            String id = video.getId();
            Bitmap bitmap = null;
            // Read once, since a failed download may clear the field meanwhile.
            Pair<String, Bitmap> cached = cachedBitmap;
            if (cached != null) {
                String cachedId = cached.first;
                // Compares by id; videos without an id share the entry keyed by null.
                if (Objects.equals(id, cachedId)) {
                    bitmap = cached.second;
                } else {
                    // A different video clears the stale entry before a new download starts.
                    cachedBitmap = null;
                }
            }
            if (bitmap != null) {
                return bitmap;
            }
            final NotificationImageTask task = new NotificationImageTask(callback);
            // Each cache miss starts a new download; repeated calls before it finishes start
            // parallel tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playback.getCurrentVideo());
            return null;
        }

    }

    class NotificationImageTask extends AsyncTask<Video, Void, Bitmap> {

        private static final int LARGE_BITMAP_SIZE = 256;

        /**
         * A weak reference, so a pending download does not keep the callback's owner alive; if it
         * has been collected, the result is dropped.
         */
        private final WeakReference<MediaDescriptionAdapter.BitmapCallback> reference;
        private final HttpService service = new HttpService();

        private NotificationImageTask(MediaDescriptionAdapter.BitmapCallback callback) {
            this.reference = new WeakReference<>(callback);
        }

        @Override
        protected Bitmap doInBackground(Video... params) {
            // Expects exactly one video; any other count yields a null icon.
            if (params.length != 1) {
                return null;
            }
            Video video = params[0];
            if (video == null) {
                return null;
            }
            URI iconUri = getIconUri(video);
            try {
                Bitmap result = service.doImageGetRequest(iconUri);
                if (result == null) {
                    // Turns a null download result into the same failure path as other errors, so
                    // the cache is cleared.
                    throw new NullPointerException();
                }
                // Always scales to 256x256 whatever the source aspect ratio, so non-square images
                // are stretched.
                result = Bitmap.createScaledBitmap(result, LARGE_BITMAP_SIZE, LARGE_BITMAP_SIZE, true);
                // Written from a background thread, while the loader reads it on the caller's
                // thread.
                NotificationImageLoader.cachedBitmap = new Pair<>(video.getId(), result);
                return result;
            } catch (IllegalArgumentException | IOException | NullPointerException ex) {
                NotificationImageLoader.cachedBitmap = null;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after doInBackground finishes.
            MediaDescriptionAdapter.BitmapCallback callback = reference.get();
            if (callback != null) callback.onLargeIcon(result);
        }

        private URI getIconUri(@NonNull Video video) {
            URI posterImage = video.getPosterImage();
            if (posterImage != null) {
                return posterImage;
            } else { // no poster image, use thumbnail URI which may be null
                return video.getThumbnail();
            }
        }

    }

    interface OnRestorePlaybackHandler {

        default boolean shouldRestorePlayback(BaseVideoView view, PlaybackNotification notification) {
            Activity activity = getActivity(view.getContext());
            // Only an activity launched with the notification extra, while the notification is
            // still showing, can restore playback.
            boolean isLaunchedFromNotification = activity.getIntent().hasExtra(Extras.NOTIFICATION);
            if (isLaunchedFromNotification && notification.isVisible()) {
                // The view id falls back to -1 when the extra is absent, so only a view with id -1
                // would match then.
                int viewId = activity.getIntent().getIntExtra(Extras.VIEW_ID, -1);
                return viewId == view.getId();
            }
            return false;
        }

        /**
         * Unwraps ContextWrapper layers until an Activity is found; a context that is neither
         * throws ClassCastException.
         */
        private static Activity getActivity(Context context) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

    }

}
