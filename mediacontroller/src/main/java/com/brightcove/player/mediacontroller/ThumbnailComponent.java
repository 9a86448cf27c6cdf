package com.brightcove.player.mediacontroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.SDKUtils;
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for enabling the preview thumbnail feature and triggering all the
 * loading logic. This provides a ways of changing the format selector, applying the thumbnail
 * loading and spritesheet parsing logic.
 *
 */
@ListensFor(
    events = {
        "didSetVideo",
        "configurationChanged",
        "restoreDefaultMediaController"
    }
)
@Emits(
    events = {
        ThumbnailEventType.THUMBNAIL_FORMAT_SELECTED,
        "seekControllerConfiguration"
    }
)
final public class ThumbnailComponent extends AbstractComponent {

    // Seek step in milliseconds used for both short and long presses in TV mode, 3000 ms.
    private static final int DEFAULT_TV_SEEK_TIME = (int) TimeUnit.SECONDS.toMillis(3);
    private static final int DEFAULT_TV_ON_HOLD_WAIT_TIME = (int) TimeUnit.SECONDS.toMillis(1);
    private static final int DEFAULT_TV_SEEK_PERCENTAGE = 1; // 1% seek percentage in TV devices
    // Interval in milliseconds between repeated seeks while a TV remote key is held.
    private static final int DEFAULT_TV_ON_HOLD_UPDATE_FREQUENCY_TIME = 100;
    @NonNull
    private final BaseVideoView mBaseVideoView;
    @NonNull
    private PreviewLoader mPreviewLoader;
    @NonNull
    private PreviewThumbnailFormatSelector mPreviewThumbnailFormatSelector;
    @Nullable
    private PreviewThumbnailView mPreviewThumbnailView;
    @NonNull
    private ThumbnailDocumentCreator mThumbnailDocumentCreator;

    /**
     * Constructs a component to be used with thumbnail videos.
     *
     * @param baseVideoView The {@link BaseVideoView} which contains the {@link android.widget.SeekBar}
     */
    public ThumbnailComponent(@NonNull BaseVideoView baseVideoView) {
        // The emitter is read before the null check below, so a null view fails with a plain
        // NullPointerException here rather than the message below.
        super(baseVideoView.getEventEmitter(), ThumbnailComponent.class);
        mBaseVideoView = Objects.requireNonNull(baseVideoView, "BaseVideoView cannot be null");
        mPreviewLoader = DefaultPreviewLoader.createDefault(baseVideoView.getContext());
        mPreviewThumbnailFormatSelector = ScreenSizeThumbnailFormatSelector.create(mBaseVideoView.getContext());
        mThumbnailDocumentCreator = new DefaultThumbnailDocumentCreator();
    }

    /**
     * Sets up Brightcove's default media controller for thumbnail image scrubbing.
     */
    public void setupPreviewThumbnailController() {

        // One controller is built here and reused by the configuration and restore listeners
        // below.
        final BrightcoveMediaController brightcoveMediaController =
            new BrightcoveMediaController(mBaseVideoView, R.layout.media_controller_with_preview);
        setPreviewThumbnailController(brightcoveMediaController);

        addListener("didSetVideo", new EventListener() {
            @Override
            public void processEvent(Event event) {
                Video video = event.getProperty("video", Video.class);
                // Events without a video are ignored, so thumbnails stay as they were.
                if (video != null) {
                    loadPreviewThumbnails(video);
                }
            }
        });

        addListener("configurationChanged", new EventListener() {
            @Override
            public void processEvent(Event event) {
                setPreviewThumbnailController(brightcoveMediaController);
            }
        });

        addListener("restoreDefaultMediaController", new EventListener() {
            @Override
            public void processEvent(Event event) {
                setPreviewThumbnailController(brightcoveMediaController);
            }
        });
    }

    /**
     * Sets the {@link PreviewThumbnailFormatSelector}. If we don't set this formatSelector, the
     * player will choose a {@link PreviewThumbnailFormat} based on the device screen size.
     *
     * @param previewThumbnailFormatSelector the {@link PreviewThumbnailFormatSelector} will be applied by the player.
     */
    public void setThumbnailFormatSelector(@NonNull PreviewThumbnailFormatSelector previewThumbnailFormatSelector) {
        mPreviewThumbnailFormatSelector = Objects.requireNonNull(
            previewThumbnailFormatSelector, "PreviewThumbnailFormatSelector cannot be null"
        );
    }

    /**
     * Returns the {@link PreviewLoader} which is being used by the {@link PreviewThumbnailView}
     * in the {@link ThumbnailComponent} instance.
     * @return The {@link PreviewLoader} in use.
     */
    @NonNull
    public PreviewLoader getPreviewLoader() {
        return mPreviewLoader;
    }

    /**
     * Sets the {@link PreviewLoader} which should load and convert the given
     * {@link ThumbnailDocument} into an {@link android.graphics.Bitmap}.
     *
     * @param previewLoader A not-null {@link PreviewLoader}. Default is {@link DefaultPreviewLoader}
     */
    public void setPreviewLoader(@NonNull PreviewLoader previewLoader) {
        mPreviewLoader = Objects.requireNonNull(previewLoader, "PreviewLoader cannot be null");
        // The view is set only after setupPreviewThumbnailController, so before that the loader is
        // stored and applied when the view attaches.
        if (mPreviewThumbnailView != null) {
            mPreviewThumbnailView.setPreviewLoader(mPreviewLoader);
        }
    }

    /**
     * Sets a {@link ThumbnailDocumentCreator} which can be used to create a
     * {@link ThumbnailDocument} from a {@link List} of {@link TimedThumbnail}.
     *
     * @param thumbnailDocumentCreator A non-null {@link ThumbnailDocumentCreator}.
     *                                 Default is {@link DefaultThumbnailDocumentCreator}.
     */
    public void setThumbnailDocumentCreator(@NonNull ThumbnailDocumentCreator thumbnailDocumentCreator) {
        mThumbnailDocumentCreator =
            Objects.requireNonNull(thumbnailDocumentCreator, "ThumbnailDocumentCreator cannot be null");
    }

    /**
     * Returns the {@link ThumbnailDocumentCreator} in use by this {@link ThumbnailComponent}.
     * @return The {@link ThumbnailDocumentCreator} in use.
     */
    @NonNull
    public ThumbnailDocumentCreator getThumbnailDocumentCreator() {
        return mThumbnailDocumentCreator;
    }

    // Any previous view is reset before the seek bar is taken again, because configuration changes
    // and controller restores call this again with the same controller.
    private void setPreviewThumbnailController(BrightcoveMediaController brightcoveMediaController) {
        if (mPreviewThumbnailView != null) {
            mPreviewThumbnailView.reset();
        }

        BrightcoveSeekBar seekBar = brightcoveMediaController.getBrightcoveSeekBar();

        // Only a seek bar that also implements PreviewThumbnailView can show thumbnails; any other
        // layout fails fast here.
        if (seekBar instanceof PreviewThumbnailView) {
            mPreviewThumbnailView = (PreviewThumbnailView) seekBar;
            // The current loader is pushed to the new view so that a loader set earlier carries
            // over to the replaced seek bar.
            mPreviewThumbnailView.setPreviewLoader(mPreviewLoader);
            mPreviewThumbnailView.attachPreviewFrameLayout(
                mBaseVideoView,
                brightcoveMediaController.getBrightcoveControlBar()
            );
        } else {
            throw new IllegalStateException("Brightcove controller does not support thumbnail scrubbing");
        }
    }

    private void loadPreviewThumbnails(@NonNull Video video) {
        Objects.requireNonNull(video, "Video cannot be null");
        List<PreviewThumbnailFormat> previewThumbnailFormatList = video.getPreviewThumbnailSources();
        PreviewThumbnailFormat previewThumbnailFormat =
            mPreviewThumbnailFormatSelector.select(previewThumbnailFormatList);
        // Listeners are notified of the chosen format before any loading begins, including when it
        // is EMPTY.
        emitThumbnailFormatSelected(previewThumbnailFormat);
        // The EMPTY check is by identity, so a selector must return the EMPTY constant itself to
        // clear the loader.
        if (previewThumbnailFormat == PreviewThumbnailFormat.EMPTY) {
            // The empty document is handed to the loader off the calling thread, matching the
            // asynchronous path used for real formats.
            new Thread(() -> mPreviewLoader.setThumbnailDocument(ThumbnailDocument.EMPTY)).start();
        } else {
            new LoadPreviewThumbnailTask(mThumbnailDocumentCreator, thumbnailDocument -> {
                mPreviewLoader.setThumbnailDocument(thumbnailDocument);
            }).execute(previewThumbnailFormat);
        }

        // setup media controller for Television mode.
        if (SDKUtils.checkTvMode(mBaseVideoView.getContext())) {
            setupTelevisionMode();
        }
    }

    private void emitThumbnailFormatSelected(PreviewThumbnailFormat previewThumbnailFormat) {
        EventEmitter eventEmitter = getEventEmitter();
        Map<String, Object> properties = new HashMap<>();
        properties.put(ThumbnailEvent.PREVIEW_THUMBNAIL_FORMAT_SELECTOR, previewThumbnailFormat);
        eventEmitter.emit(ThumbnailEventType.THUMBNAIL_FORMAT_SELECTED, properties);
    }

    @VisibleForTesting
    void setupTelevisionMode() {
        // Configures fixed seek times and on-hold seeking for TV remote navigation.
        Map<String, Object> properties = new HashMap<>();
        properties.put("seekDefault", DEFAULT_TV_SEEK_TIME);
        properties.put("seekDefaultLong", DEFAULT_TV_SEEK_TIME);
        properties.put("seekPercentage", DEFAULT_TV_SEEK_PERCENTAGE);
        properties.put("seekOnHoldWaitTime", DEFAULT_TV_ON_HOLD_WAIT_TIME);
        properties.put("seekOnHoldUpdateFreq", DEFAULT_TV_ON_HOLD_UPDATE_FREQUENCY_TIME);

        getEventEmitter().emit("seekControllerConfiguration", properties);
    }
}
