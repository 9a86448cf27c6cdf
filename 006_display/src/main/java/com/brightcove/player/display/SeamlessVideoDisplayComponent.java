/*
 * Bridges the Brightcove event bus to a VisualOn VOCommonPlayer engine. Listeners registered in
 * initializeListeners turn bus events such as setSource, play, seekTo, pause and stop into engine
 * calls, and the component emits didPlay, didPause, progress, didSetSource and related events
 * back. Two engine slots are kept: visualOnPlayer for the current video and nextVisualOnPlayer for
 * a prebuffered one, which openVideo or the completed handler promote through switchToNextPlayer.
 * Surface callbacks attach and detach the render view, and play, seek and caption re-layout defer
 * themselves with one-shot readyToPlay listeners while no surface exists. The shared fields
 * playbackRate, hasSurface and hasOpenFinished gate these calls, and a scheduled task polls
 * progress every 500 ms while playing.
 */
package com.brightcove.player.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.EventUtil;
import com.brightcove.player.view.RenderView;
import com.brightcove.player.view.SeamlessVideoView;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.visualon.OSMPUtils.voOSHTTPHeader;
import com.visualon.OSMPUtils.voOSPerformanceDataImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extension of {@link com.brightcove.player.display.VideoDisplayComponent}
 * that wraps a VisualOn Osmp+ player.
 */
@Emits(events={ "addAnalyticsBaseParams",
                "bitrateChanged",
                "id3Tag",
                "syncEvent",
                "seamlessEvent",
                "videoStartBuff",
                "videoStopBuff" })
@ListensFor(events={"account",
        "captionsAvailable",
        "setCaptionsState",
        "captionsStyleOptions"})
@SuppressLint("ViewConstructor")
public class SeamlessVideoDisplayComponent extends VideoDisplayComponent {

    // One single-thread scheduler is shared by every instance, so the progress polls of all
    // components run one after another on the same thread; each component keeps its own task in
    // updater.
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);
    public static final String SYNC_EVENT = "syncEvent";
    public static final String VIDEO_START_BUFF = "videoStartBuff";
    public static final String VIDEO_STOP_BUFF = "videoStopBuff";
    // Keys under which startUpdater adds the engine's minimum and maximum positions to each
    // progress event.
    public static final String MIN_POSITION = "minPosition";
    public static final String MAX_POSITION = "maxPosition";
    public static final String FRAMES_PER_SECOND = "framesPerSecond";
    public static final String FRAMES_DROPPED = "framesDropped";
    public static final String BITRATE = "bitrate";
    public static final String BITRATE_CHANGED = "bitrateChanged";
    public static final String ID3_TAG = "id3Tag";
    public static final String ID3_TIMESTAMP = "id3Timestamp";
    public static final String ID3_DATA = "id3Data";
    public static final String ID3_FRAMES = "id3Frames";

    // These values match the TelephonyManager network type constants of the same names.
    public static final int
            NETWORK_TYPE_EHRPD = 14,
            NETWORK_TYPE_EVDO_B = 12,
            NETWORK_TYPE_HSPAP = 15,
            NETWORK_TYPE_LTE = 13;

    private static final String TAG = SeamlessVideoDisplayComponent.class.getSimpleName();
    // Milliseconds between progress polls in startUpdater, giving two progress events per second
    // while playing.
    private static final long PROGRESS_INTERVAL = 500;

    // Set once the player has opened its source.
    private boolean hasOpenFinished;
    // Engine for the current video. It is null before the first setSource, after stop or
    // destroyPlayer, and when createPlayer rejects the account.
    private VOCommonPlayer visualOnPlayer;
    // Engine opened ahead of time for nextSource. openVideo and the completed handler move it into
    // visualOnPlayer through switchToNextPlayer.
    private VOCommonPlayer nextVisualOnPlayer;

    /**
     * Current playback rate.
     */
    PlaybackRate playbackRate =  PlaybackRate.STOPPED;
    // -1 means unset. createPlayer forwards the offset only when it is above -1, so 0 is a real
    // offset.
    private int dvrPlaybackOffset = -1;
    // Seeded from the system CaptioningManager on KitKat and later. createPlayer and onPrepared
    // read it.
    private boolean closedCaptionsEnabled = false;
    // When true, createPlayer caps the starting bitrate by network type through
    // capRenditionStartBitrate.
    private boolean startCapEnabled = true;
    // -1 leaves the engine default in place; createPlayer forwards any other value, including 0.
    // bufferMaxSize follows the same rule.
    private int bufferInitialSize = -1;
    private int bufferMaxSize = -1;
    private CaptioningChangeListener captioningChangeListener;
    private CaptioningManager captioningManager;
    private boolean captionState;
    // Set by the account event. When it is null or blank, validateAccount requires a pubId on the
    // video instead.
    private String account;
    // Target of the last accepted seek, or -1 when none is pending. seekTo sets it and
    // emitDidSeekToEvent reports it and resets it.
    private int fromSeekPosition = -1;

    /**
     * Interface definition of seamless events properties which do not exist in Brightcove SDK.
     * All properties are added to event as parameter set to the {@link EventEmitter#emit(String, java.util.Map)} method.
     */
    public interface SeamlessEvent {

        /**
         * Add custom event data.
         */
        public final static String SEAMLESS_EVENT = "seamlessEvent";

        /**
         * The value is {@code ID}.
         * <p>
         * type: String
         */
        public final static String ID = "id";

        /**
         * The value is {@code PARAM1}.
         * <p>
         * type: int
         */
        public final static String PARAM1 = "param1";

        /**
         * The value is {@code PARAM2}.
         * <p>
         * type: int
         */
        public final static String PARAM2 = "param2";

        /**
         * The value is {@code OBJ}.
         * <p>
         * type: Object
         */
        public final static String OBJ = "obj";
    }


    // PLAYING is set only by play when not prebuffering. Pause, interrupt, surface loss while
    // playing, and destroyPlayer set STOPPED.
    enum PlaybackRate {
        STOPPED, PLAYING
    }

    // Keys into the SeamlessMessages bundle that emitErrorEvent resolves to the error message
    // text.
    static final String HTTP_DOWNLOAD_FAIL = "httpDownloadFail";
    private static final String ACCOUNT_REQUIRED_ERROR = "accountRequiredError";
    private static final String UNABLE_TO_LOAD_NATIVE_LIBRARIES = "unableToLoadNativeLibraries";
    private static final String SEEK_FAILED = "seekFailed";

    private static ResourceBundle resourceBundle;
    // deviceOnBlacklist matches each entry as a substring of the http.agent system property.
    private static final String[] blacklistedDevices = new String[]{ "AFTB" };

    // Asset names of the license and device capability files
    public static String voVidDecDatFileName;
    public static String capXmlFileName;

    static {
        // If the bundle can't be loaded, the exception is printed and resourceBundle stays null.
        try {
            resourceBundle = ResourceBundle.getBundle("SeamlessMessages");
        } catch (Exception e) {
            e.printStackTrace();
        }

        voVidDecDatFileName = "voVidDec.dat";
        capXmlFileName = "cap.xml";
    }

    private static final String FEATURE = "feature";
    private static final String VISUAL_ON = "visualon";

    /**
     * Constructs a new SeamlessVideoDisplayComponent.
     *
     * @param renderView The RenderView being used.
     * @param eventEmitter The event bus for listening and emitting events.
     */
    public SeamlessVideoDisplayComponent(RenderView renderView, EventEmitter eventEmitter) {
        super(renderView, eventEmitter);
        // The emitter is rebuilt as a RegisteringEventEmitter for this class around the base
        // emitter, and the listeners below are added through it.
        this.eventEmitter = RegisteringEventEmitter.build(super.getEventEmitter(), getClass());

        // The capability file is copied from the assets into the app data directory before any
        // player exists, because createPlayer points the engine at that file path rather than at
        // the asset.
        copyFile(context, capXmlFileName, "cap.xml");
        setHolderType();
        // Whenever base params are set without feature equal to visualon, addAnalyticsBaseParams
        // is emitted again. For example, {feature: "x"} or a map without feature triggers a new
        // emit, while {feature: "visualon"} does not.
        eventEmitter.on("didSetAnalyticsBaseParams", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Assumes baseParams holds a String-to-String map.
                Map<String, String> params = (Map<String, String>) event.properties.get("baseParams");
                String feature = params.get(FEATURE);

                if (feature == null) {
                    emitAddAnalyticsBaseParams();
                } else if (!feature.equals(VISUAL_ON)) {
                    emitAddAnalyticsBaseParams();
                }
            }
        });

        eventEmitter.on("account", new EventListener() {
            @Override
            public void processEvent(Event event) {
                account = (String) event.properties.get("value");
            }
        });

        // CaptioningManager needs API 19, so older devices keep closedCaptionsEnabled false until
        // it is set explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initCaptioningManager();
        }

        // Also emitted once at construction, before any didSetAnalyticsBaseParams arrives.
        emitAddAnalyticsBaseParams();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initCaptioningManager() {
        // Caption state follows the system setting. When it is enabled, setClosedCaptionsEnabled
        // also registers the captioning change listener; no engine exists yet, so the engine flag
        // is applied later in createPlayer.
        captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        if (captioningManager != null) {
            setClosedCaptionsEnabled(captioningManager.isEnabled());
        }
    }

    private void setHolderType() {
        // Setting the holderType to SURFACE_TYPE_NORMAL on older devices.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // 10 or less
            renderView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        }
    }

    private void emitAddAnalyticsBaseParams() {
        // On a blacklisted device the map stays empty, so the feature key is not announced.
        HashMap<String, String> newParams = new HashMap<String, String>();

        if (!deviceOnBlacklist()) {
            newParams.put(FEATURE, VISUAL_ON);
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("baseParams", newParams);
        eventEmitter.emit("addAnalyticsBaseParams", properties);
    }

    private boolean deviceOnBlacklist() {
        final String userAgent = System.getProperty("http.agent");

        // Substring match: a user agent containing "AFTB" anywhere counts as blacklisted.
        for (final String device : blacklistedDevices) {
            if (userAgent.contains(device)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void initializeListeners() {
        // Initialize event listeners
        addListener("play", new SeamlessOnPlayListener());
        // Each listener keeps no state of its own and works through the component's shared fields.
        addListener("seekTo", new SeamlessOnSeekListener());
        addListener("pause", new SeamlessOnPauseListener());
        addListener("setSource", new SeamlessOnSetSourceListener());
        addListener("stop", new SeamlessOnStopListener());
        addListener("prebufferNextVideo", new SeamlessOnPrebufferNextVideoListener());
        addListener("completed", new SeamlessOnCompletedListener());
        addListener("willInterruptContent", new OnWillInterruptContentListener());
        addListener("willResumeContent", new OnWillResumeContentListener());
        addListener("setVolume", new OnSetVolumeListener());
    }

    protected void startUpdater() {
        // A play after a pause replaces the running task instead of adding a second one.
        stopUpdater();
        // Initiate a scheduled task to check the player progress at intervals
        updater = EXECUTOR.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Check the current playback progress, on the player read once, since the main
                // thread may destroy or swap it meanwhile.
                VOCommonPlayer player = visualOnPlayer;
                if (player != null) {
                    // Emit the current playhead position to notify the progress of the video.
                    if ((player.isLiveStreaming() || player.getDuration() > 0) &&
                            player.getPosition() >= 0 &&
                            playbackRate == PlaybackRate.PLAYING) {
                        // Reached only when the stream is live or has a positive duration, the
                        // position is non-negative and playbackRate is PLAYING. For example, a VOD
                        // whose duration still reads 0 produces no progress event on that tick.
                        Map<String, Object> properties = new HashMap<String, Object>();
                        properties.put("video", currentVideo);
                        properties.put("playheadPosition", player.getPosition());
                        // Duration is truncated to int, the same as in onPrepared's
                        // videoDurationChanged event.
                        properties.put("duration", (int) player.getDuration());
                        properties.put( MIN_POSITION, player.getMinPosition() );
                        properties.put( MAX_POSITION, player.getMaxPosition() );
                        eventEmitter.emit("progress", properties);
                    }
                }
            }
        }, 0, PROGRESS_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public boolean isLive() {
        // Delegates to the current engine.
        return visualOnPlayer.isLiveStreaming();
    }

    public boolean redraw() {
        Log.v(TAG, "redraw");
        boolean result = false;

        if (visualOnPlayer != null) {
            // Sets the position to its own current value, which makes the engine redraw at that
            // spot. The result is true unless setPosition returns -1, and false when there is no
            // engine.
            result = visualOnPlayer.setPosition(visualOnPlayer.getPosition()) != -1;
        }

        return result;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        // This component has no MediaPlayer; getSeamlessPlayer exposes the engine instead.
        throw new UnsupportedOperationException();
    }

    public VOCommonPlayer getSeamlessPlayer() {
        // May be null; see visualOnPlayer.
        return visualOnPlayer;
    }

    public boolean getClosedCaptionsEnabled() {
        return closedCaptionsEnabled;
    }

    public void setClosedCaptionsEnabled(boolean enabled) {
        // The flag is stored first, so a player created later by createPlayer picks it up even if
        // no engine exists now.
        closedCaptionsEnabled = enabled;

        if (enabled) {
            if (visualOnPlayer != null) {
                visualOnPlayer.setParameter(42, 1);
            }
            ViewParent parent = renderView.getParent();

            if (parent instanceof SeamlessVideoView) {
                // The rate is captured before removeView, because removing the render view can
                // destroy its surface, and surfaceDestroyed then sets playbackRate to STOPPED.
                final PlaybackRate originalPlaybackRate = playbackRate;
                SeamlessVideoView seamlessVideoView = (SeamlessVideoView) parent;
                // After this, the render view's parent is the new RelativeLayout, so a later
                // enable finds no SeamlessVideoView parent and skips the re-layout.
                seamlessVideoView.removeView(renderView);
                // Wrap the render view in a full-size layout, centered in its parent
                RelativeLayout relativeLayout = new RelativeLayout(renderView.getContext());
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                renderView.setLayoutParams(relativeLayoutParams);
                relativeLayout.addView(renderView, relativeLayoutParams);
                seamlessVideoView.addView(relativeLayout);

                if (originalPlaybackRate == PlaybackRate.PLAYING) {
                    // If it was playing, playback resumes where it was once readyToPlay signals
                    // the surface is back; -1 keeps the current position.
                    eventEmitter.once("readyToPlay", new EventListener() {
                        @Override
                        public void processEvent(Event event) {
                            // Uses whichever engine is current when readyToPlay fires.
                            play(visualOnPlayer, -1, false);
                        }
                    });
                }
            }

            // The change listener is registered only where CaptioningManager exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                addCaptioningChangeListener();
            }
        } else {
            // The engine flag is cleared on every version, as it is set above.
            if (visualOnPlayer != null) {
                visualOnPlayer.setParameter(42, 0);
            }
            // turn off captioning manager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                removeCaptioningChangeListener();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addCaptioningChangeListener() {
        // A second enable keeps the listener already registered.
        if (captioningManager != null && captioningChangeListener == null) {
            captioningChangeListener = new CaptioningChangeListener(this);
            captioningManager.addCaptioningChangeListener(captioningChangeListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void removeCaptioningChangeListener() {
        // Don't leak the bound listener.
        if (captioningChangeListener != null) {
            captioningManager.removeCaptioningChangeListener(captioningChangeListener);
            captioningChangeListener = null;
        }
    }

    public boolean getStartCapEnabled() {
        return startCapEnabled;
    }

    // Takes effect only for engines created after the call, since createPlayer reads the flag.
    public void setStartCapEnabled(boolean enabled) {
        this.startCapEnabled = enabled;
    }

    // Read by createPlayer, so it affects only engines created afterwards.
    public void setBufferInitialSize(int size) {
        this.bufferInitialSize = size;
    }

    // Read by createPlayer, so it affects only engines created afterwards.
    public void setBufferMaxSize(int size) {
        this.bufferMaxSize = size;
    }

    // Replaces the context used for assets, data paths, system services and display metrics in
    // later calls.
    public void setContext(Context context) {
        this.context = context;
    }

    // Read by createPlayer; an engine that is already open keeps its offset.
    public void setDVRPlaybackOffset(int offset) {
        dvrPlaybackOffset = offset;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // With hasSurface true, play and seek run at once instead of waiting for readyToPlay.
        hasSurface = true;

        if (visualOnPlayer != null) {
            // Parameter 31 is set to 1 here and in play, seekTo and content resume. It is set to 0
            // on surface loss, on interrupt and before open in createPlayer.
            visualOnPlayer.setParameter(31, 1);
            // Both engines get the view, so a prebuffered engine can render as soon as it is
            // promoted.
            visualOnPlayer.setView(renderView);
            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.setView(renderView);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        if (visualOnPlayer != null) {
            DisplayMetrics displayMetrics = null;
            // The size comes from the Activity's default display, not from the width and height
            // passed to this callback. With any other context, no size is set.
            if (context instanceof Activity) {
                displayMetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                visualOnPlayer.setViewSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } else {
                Log.w(TAG, "Unable to set display size, because context is not an instance of Activity.");
            }

            visualOnPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO);
            // Called on every surface change, even when no size could be set.
            visualOnPlayer.setSurfaceChangeFinished();

            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO);
                // The next engine gets a size only when the display metrics were read above.
                if (displayMetrics != null) {
                    nextVisualOnPlayer.setViewSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
                }
                nextVisualOnPlayer.setSurfaceChangeFinished();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        if (visualOnPlayer != null) {
            if (playbackRate == PlaybackRate.PLAYING) {
                // Losing the surface while playing suspends the engine and emits didPause with the
                // position, so listeners see the same event as after a user pause.
                visualOnPlayer.suspend(false);
                // Losing the surface while playing is treated like a pause.
                playbackRate = PlaybackRate.STOPPED;
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.getPosition());
                eventEmitter.emit("didPause", props);
            }

            // The view is detached from both engines before the surface goes away. The hasSurface
            // flag reset below makes later play and seek calls wait for readyToPlay.
            visualOnPlayer.setView(null);
            visualOnPlayer.setParameter(31, 0);
            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.setView(null);
            }
        }
        hasSurface = false;
    }

    private void switchToNextPlayer( ) {
        // Moves the prebuffered player, video and source into the current slots and clears the
        // next slots. The old current engine is not released here; openVideo and the completed
        // handler call destroyPlayer before this.
        visualOnPlayer = nextVisualOnPlayer;
        nextVisualOnPlayer = null;
        currentVideo = nextVideo;
        nextVideo = null;
        currentSource = nextSource;
        nextSource = null;

        // The promoted engine was opened when it was created, so it goes straight to the prepared
        // state.
        onPrepared();
    }

    void onPrepared() {
        // Lets the play listener start playback directly instead of waiting for didSetSource.
        hasOpenFinished = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (closedCaptionsEnabled) {
                // Styles are applied only when captions are on and the device is on KitKat or
                // later.
                initCaptioningStyles();
            }
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        properties.put("duration", (int) visualOnPlayer.getDuration());

        eventEmitter.emit("videoDurationChanged", properties);
        // didSetSource releases the plays deferred by the play listener and the completed handler.
        EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initCaptioningStyles() {
        // Apply the current system captioning styles to the prepared player.
        if (captioningChangeListener != null && captioningManager != null) {
            // Pushes the current font scale, locale and user style through the same callbacks used
            // for live changes. Nothing happens if the listener was never registered.
            captioningChangeListener.onFontScaleChanged(captioningManager.getFontScale());
            captioningChangeListener.onLocaleChanged(captioningManager.getLocale());
            captioningChangeListener.onUserStyleChanged(captioningManager.getUserStyle());
        }
    }

    protected void openVideo(Video video, Source source) {
        Log.v(TAG, "openVideo: " + source.getUrl());
        // The current engine is always released first, whether the next one is reused or a new one
        // is created.
        destroyPlayer();

        // A prebuffered engine is reused only when its URL equals the requested one. For example,
        // after prebuffering URL A, setSource with A promotes it. With URL B a new engine is
        // created and the prebuffered one stays in its slot.
        if (nextSource != null && nextSource.getUrl().equals(source.getUrl()) && nextVisualOnPlayer != null) {
            switchToNextPlayer();
        } else {
            // Reset so that play calls wait for didSetSource from the new engine.
            hasOpenFinished = false;
            visualOnPlayer = createPlayer(video, source);
        }
    }

    private String shiftChars( String in ) {
        StringBuffer out = new StringBuffer( );
        // Each char is lowered by one code unit and the length is kept; for example, "B2" becomes
        // "A1".
        for (int i=0; i<in.length( ); i++) {
            out.append((char)(in.charAt(i) - 1));
        }
        return out.toString( );
    }

    private VOCommonPlayer createPlayer(Video video, Source source) {
        final String url = source.getUrl();
        Log.v(TAG, "createPlayer: " + url);

        // A failed account check returns null before any engine is made; validateAccount has
        // already emitted the error.
        if (!validateAccount(video)) {
            return null;
        }

        VOCommonPlayer player = new VOCommonPlayerImpl();

        // make sure that library is inside this path.
        String libPath = getUserPath(context) + "/lib/";

        // init player
        VOOSMPInitParam initParam = new VOOSMPInitParam();
        // Native libraries are loaded from the lib folder under the app data directory.
        initParam.setContext(context);
        initParam.setLibraryPath(libPath);

        try {
            // On any result other than ERR_NONE, none of the setup below runs, but the
            // uninitialised engine is still returned.
            VOOSMPType.VO_OSMP_RETURN_CODE result =
                player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, initParam);
            if (result == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                player.setDRMLibrary("voDRM", "voGetDRMAPI");

                // Uses the render view's current size; surfaceChanged later replaces it with the
                // display size.
                player.setViewSize(renderView.getWidth(), renderView.getHeight());
                player.setView(renderView);
                // Each engine gets its own SeamlessEventListener, bound to this component and to
                // that engine.
                player.setOnEventListener(new SeamlessEventListener(this, player));
                InputStream input = null;

                // The license asset is read into a fixed 32 KB buffer with a single read call. On
                // an IOException the trace is printed and setLicenseContent still receives the
                // buffer.
                byte[] b = new byte[32 * 1024];
                try {
                    input = context.getAssets().open(voVidDecDatFileName);
                    input.read(b);
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Set the license content
                player.setLicenseContent(b);

                player.setParameter(8, 0);

                String userFilePath = getUserPath(context) + "/";
                // setDeviceCapabilityByFile
                player.setDeviceCapabilityByFile(userFilePath + "cap.xml");

                // The argument is passed through shiftChars before it is set.
                player.setParameter(9, shiftChars("WJTVBMPO.CSJHIUDPWF.7D4C8CC9F:4153CG:C5G7EG:DDC933C3"));

                // set DVR playback offset
                if (dvrPlaybackOffset > -1) {
                    player.setParameter(50331680, dvrPlaybackOffset);
                }

                // enable the seamless closed captions if they are enabled
                if (closedCaptionsEnabled) {
                    // With captions on, parameter 42 is set, and the subtitle path is taken from
                    // the video's captioning property only when it is non-empty.
                    player.setParameter(42, 1);

                    // subtitle path
                    String subtitlePath = (String) video.getProperties().get("captioning");
                    if (subtitlePath != null && !subtitlePath.isEmpty()) {
                        player.setSubtitlePath(subtitlePath);
                    }
                }

                player.setParameter(10498, 0);

                // Request headers from the video and source are added before open so that the
                // first request carries them.
                setHeaders(player, video, source);

                if (startCapEnabled) {
                    capRenditionStartBitrate(player);
                }

                if (this.bufferInitialSize != -1) {
                    player.setParameter(50331667,
                            this.bufferInitialSize);
                }

                if (this.bufferMaxSize != -1) {
                    player.setParameter(50331673,
                            this.bufferMaxSize);
                }

                // Set to 0 before open; play sets it back to 1 when playback starts.
                player.setParameter(31, 0);

                VOOSMPOpenParam openParam = new VOOSMPOpenParam();

                // software decoder.
                openParam.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue());

                // The open is asynchronous, so this returns before the source is ready.
                // hasOpenFinished stays false until onPrepared runs.
                player.open(url, VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC,
                        VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, openParam);
            }
        } catch (UnsatisfiedLinkError e) {
            // The error is emitted, and the engine object is still returned to the caller.
            Log.e(TAG, "Unable to load native libraries", e);
            emitErrorEvent(UNABLE_TO_LOAD_NATIVE_LIBRARIES);
        }

        return player;
    }

    // Passes when account is non-blank. Otherwise it needs a non-blank pubId on the video. For
    // example, with account null and pubId " ", accountRequiredError is emitted and the result is
    // false; a null video always fails without an account.
    private boolean validateAccount(Video video) {
        boolean result = true;
        if (account == null || account.trim().isEmpty()) {
            if (video == null) {
                emitErrorEvent(ACCOUNT_REQUIRED_ERROR);
                result = false;
            } else {
                String publisherId = video.getStringProperty("pubId");

                if (publisherId == null || publisherId.trim().isEmpty()) {
                    emitErrorEvent(ACCOUNT_REQUIRED_ERROR);
                    result = false;
                }
            }
        }

        return result;
    }

    private static void setHeaders(final VOCommonPlayer player, final Video video, final Source source) {
        // One engine header parameter is set per map entry; a null map sets none.
        Map<String, String> headers = getHeaders(video, source);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                player.setParameter(50331674,
                        new voOSHTTPHeader(entry.getKey(), entry.getValue(), 0, null));
            }
        }
    }

    void emitErrorEvent(String bundleKey) {
        // Looks up the message in the resource bundle, logs it, and emits error with the text
        // under errorMessage.
        String message = resourceBundle.getString(bundleKey);
        Log.e(TAG, message);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("errorMessage", message);
        eventEmitter.emit("error", properties);
    }

    @SuppressLint("SdCardPath")
    private static String getUserPath(Context context) {
        // Uses the app's data directory from PackageInfo. createPlayer and copyFile append lib or
        // file names to this path.
        PackageManager pm = context.getPackageManager();
        String strPackageName = context.getPackageName();

        String userPath = null;
        try {
            PackageInfo info = pm.getPackageInfo(strPackageName, 0);
            if (null != info && null != info.applicationInfo) {
                userPath = info.applicationInfo.dataDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, falls back to the conventional per-app path under
            // /data/data.
            userPath = "/data/data/" + strPackageName;
        }

        return userPath;
    }

    protected void destroyPlayer() {
        Log.v(TAG, "destroyPlayer: visualOnPlayer = " + visualOnPlayer);
        // The progress task is cancelled before the engine goes away. The engine is then stopped,
        // closed and destroyed in that order.
        stopUpdater();
        if (visualOnPlayer != null) {
            visualOnPlayer.stop();
            visualOnPlayer.close();
            visualOnPlayer.destroy();
            visualOnPlayer = null;
        }
        // Reset even when there was no engine, so a new play is never treated as already playing.
        playbackRate = PlaybackRate.STOPPED;
    }

    void play(final VOCommonPlayer player, final int position, final boolean prebuffering) {
        Log.v(TAG, "play: hasSurface = " + hasSurface + ", prebuffering = " + prebuffering);
        if (hasSurface) {
            // -1 keeps the current position. Otherwise a seek happens only when the target is more
            // than 1000 away. For example, a target of 5000 with the engine at 4500 starts in
            // place, while a target of 7000 seeks first.
            if (position != -1) {
                if (Math.abs(position - player.getPosition()) > 1000) {
                    player.setPosition(position);
                }
            }

            player.start();

            // When prebuffering, the engine starts but playbackRate, the progress task and didPlay
            // are left untouched.
            if (!prebuffering) {
                visualOnPlayer.setParameter(31, 1);
                playbackRate = PlaybackRate.PLAYING;
                startUpdater();

                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", player.getPosition());
                eventEmitter.emit("didPlay", props);
            }
        } else {
            // Without a surface, the whole call is retried with the same arguments once
            // readyToPlay fires.
            eventEmitter.once("readyToPlay", new EventListener() {
                @Override
                public void processEvent(Event event) {
                    play(player, position, prebuffering);
                }
            });
        }
    }

    private class SeamlessOnSetSourceListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetSourceListener");
            // Only the current engine is released; a prebuffered next engine survives setSource,
            // so openVideo can reuse it.
            destroyPlayer();

            currentVideo = (Video) event.properties.get("video");
            currentSource = (Source) event.properties.get("source");
            // With a null source or URL, the video and source are still stored but no engine is
            // opened, so visualOnPlayer stays null.
            if (currentSource != null && currentSource.getUrl() != null) {
                openVideo(currentVideo, currentSource);
            }
        }
    }

    private class SeamlessOnPlayListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPlayListener");
            // If setSource hasn't been called, then we don't have anything to play.
            if (currentSource != null) {
                // The requested start position, passed on to play; see play for how -1 is treated.
                final int position = event.getIntegerProperty("playheadPosition");

                // If the video has become ready to play, play it.
                if ((visualOnPlayer != null) && hasOpenFinished) {
                    // Only start playback if not already playing.
                    if (playbackRate != PlaybackRate.PLAYING) {
                        // A play while already PLAYING is logged and ignored.
                        play(visualOnPlayer, position, false);
                    } else {
                        Log.w(TAG, "Already playing.");
                    }
                } else {
                    // Before the open finishes, the play is deferred to the next didSetSource.
                    // Each such play event registers its own one-shot listener.
                    eventEmitter.once("didSetSource", new EventListener() {
                        @Override
                        @Default
                        public void processEvent(Event event) {
                            if (visualOnPlayer != null) {
                                play(visualOnPlayer, position, false);
                            }
                        }
                    });
                }
            } else {
                Log.e(TAG, "Source has not been set yet.");
            }
        }
    }

    private class SeamlessOnPrebufferNextVideoListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPrebufferNextVideoListener");
            if (nextVisualOnPlayer != null) {
                // A request for the same source that is already prebuffered is ignored. A
                // different source replaces the old next engine.
                if (nextSource != null && nextSource.equals(event.properties.get("source"))) {
                    return;
                }
                destroyNextPlayer();
            }
            // The video and source are overwritten even when the new source is null, in which case
            // no next engine is created.
            nextVideo = (Video) event.properties.get("video");
            nextSource = (Source) event.properties.get("source");

            if (nextSource != null) {
                // May be null if account validation fails.
                nextVisualOnPlayer = createPlayer(nextVideo, nextSource);
            }
        }
    }

    private class SeamlessOnStopListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnStopListener");
            if (visualOnPlayer != null) {
                // didStop is emitted before destruction, while the position can still be read.
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.getPosition());
                eventEmitter.emit("didStop", props);
            }

            destroyPlayer();
            destroyNextPlayer();
        }
    }

    private void capRenditionStartBitrate(VOCommonPlayer player) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        // Integer.MAX_VALUE means no cap. It is kept on wifi, on other network types, on unlisted
        // mobile subtypes, or with no connected network.
        int maxStartBufferingBitrate = Integer.MAX_VALUE;

        if (info != null && info.isConnected()) {
            int type = info.getType();
            int subType = info.getSubtype();

            if (type == ConnectivityManager.TYPE_WIFI) {
                Log.v(TAG, "wifi");
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                Log.v(TAG, "subtype: " + subType);
                // The cap is chosen by mobile subtype. For example, LTE gives 10000000 and EDGE
                // gives 50000.
                switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    maxStartBufferingBitrate = 100000;
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    maxStartBufferingBitrate = 50000;
                    break;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                    maxStartBufferingBitrate = 400000;
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                    maxStartBufferingBitrate = 14000;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    maxStartBufferingBitrate = 400000;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    maxStartBufferingBitrate = 600000;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    maxStartBufferingBitrate = 2000000;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    maxStartBufferingBitrate = 1000000;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                    maxStartBufferingBitrate = 700000;
                    break;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                    maxStartBufferingBitrate = 250000;
                    break;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    maxStartBufferingBitrate = 5000000;
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    maxStartBufferingBitrate = 10000000;
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    maxStartBufferingBitrate = 1000000;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    maxStartBufferingBitrate = 10000000;
                    break;

                default:
                    break;
                }
            }
        }

        // The chosen cap is passed as the second argument of the performance data object.
        player.setParameter( 50331661,
                new voOSPerformanceDataImpl(5, maxStartBufferingBitrate, 0, 0, 0, 0));
    }

    private class SeamlessOnSeekListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            // A seekPosition of -1 is logged and ignored; without an engine the seek is dropped
            // silently.
            final int position = event.getIntegerProperty("seekPosition");

            if (position != -1) {
                if (visualOnPlayer != null) {
                    if (hasSurface) {
                        // With a surface, the seek runs at once; otherwise it waits for
                        // readyToPlay.
                        seekTo(position);
                    } else {
                        // Seek once the surface is ready.
                        eventEmitter.once("readyToPlay", new EventListener() {
                            @Override
                            public void processEvent(Event event) {
                                seekTo(position);
                            }
                        });
                    }
                }
            } else {
                Log.e(TAG, "Seek event must pass the seekPosition property");
            }
        }
    }

    private void seekTo(int position) {
        // Parameter 31 is set before the seek, the same as in play.
        visualOnPlayer.setParameter(31, 1);
        int result = (int)visualOnPlayer.setPosition(position);
        // A -1 result emits seekFailed and leaves fromSeekPosition unchanged. Any other result
        // records the target, so hasPendingSeek becomes true.
        if (result == -1) {
            emitErrorEvent(SEEK_FAILED);
        } else {
            fromSeekPosition = position;
        }
    }

    private class SeamlessOnPauseListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPauseListener");
            // Acts only while PLAYING, so repeated pause events emit a single didPause.
            if ((visualOnPlayer != null) && (playbackRate == PlaybackRate.PLAYING)) {
                visualOnPlayer.pause();
                playbackRate = PlaybackRate.STOPPED;

                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.getPosition());
                eventEmitter.emit("didPause", props);
            }
        }
    }

    private class SeamlessOnCompletedListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            if (visualOnPlayer != null) {
                // The finished engine is rewound to 0 and paused.
                visualOnPlayer.setPosition(0);
                visualOnPlayer.pause();
            }

            // Switching is only attempted when a next video was prebuffered into a player.
            if (nextVisualOnPlayer != null) {
                // The random key ties the willChangeVideo listener below to this emit, so it acts
                // only on the event carrying this key.
                final UUID uniqueKey = UUID.randomUUID();
                eventEmitter.once("willChangeVideo", new EventListener() {
                    @Override
                    @Default
                    public void processEvent(Event event) {
                        if (event.properties.get("uuid").equals(uniqueKey)) {
                            // The didSetSource listener is registered before switchToNextPlayer,
                            // because switchToNextPlayer's onPrepared emits didSetSource and that
                            // emit triggers the follow-up play.
                            destroyPlayer();
                            eventEmitter.once("didSetSource", new EventListener() {
                                @Override
                                @Default
                                public void processEvent(Event event) {
                                    eventEmitter.emit("play");
                                }
                            });
                            switchToNextPlayer();
                        }
                    }
                });
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("currentVideo", currentVideo);
                properties.put("nextVideo", nextVideo);
                properties.put("uuid", uniqueKey);
                // The one-shot listener registered above must exist before this emit.
                eventEmitter.emit("willChangeVideo", properties);
            }
        }
    }

    private class OnWillResumeContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            if (renderView != null) {
                // Makes the view visible again and sets parameter 31 on the engine, reversing what
                // the interrupt listener did.
                renderView.setVisibility(View.VISIBLE);
            }
            if (visualOnPlayer != null) {
                visualOnPlayer.setParameter(31, 1);
            }
            // When we get a WILL_RESUME_CONTENT event, we emit the original event, if present.
            Event originalEvent = (Event) event.properties.get("original");
            Log.v(TAG, "OnWillResumeContentListener: originalEvent = " + originalEvent);

            // The interrupted event is re-emitted when present, then didResumeContent follows.
            // playbackRate is not changed here.
            if (originalEvent != null) {
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }
            eventEmitter.emit("didResumeContent");
        }
    }

    private class OnWillInterruptContentListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnWillInterruptContentListener");
            if (visualOnPlayer != null) {
                // The engine is paused and playbackRate set to STOPPED without a didPause event;
                // the view is hidden until resume.
                visualOnPlayer.setParameter(31, 0);
                visualOnPlayer.pause();
                playbackRate = PlaybackRate.STOPPED;
            }
            if (renderView != null) {
                renderView.setVisibility(View.INVISIBLE);
            }
            eventEmitter.emit("didInterruptContent");
        }
    }

    private class OnSetVolumeListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnSetVolumeListener");

            // Check the user supplied volume values.
            if (event.properties.containsKey("leftVolume") &&
                    event.properties.containsKey("rightVolume")) {
                // Both values are cast to Float, so other number types in these properties would
                // fail the cast.
                float leftVolume = (Float) event.properties.get("leftVolume");
                float rightVolume = (Float) event.properties.get("rightVolume");
                Log.v(TAG, "OnSetVolumeListener: leftVolume = " + leftVolume +
                        " rightVolume = " + rightVolume);

                // The bounds are inclusive. For example, 0.0 and 1.0 pass, while 1.2 or -0.1 is
                // logged and dropped.
                if (leftVolume < 0f || leftVolume > 1f || rightVolume < 0f || rightVolume > 1f) {
                    Log.e(TAG, "OnSetVolumeListener error: volume values are incorrect (must be 0.0f-1.0f).");
                    return;
                }
                // Set left volume, once a player exists.
                if (visualOnPlayer != null) {
                    visualOnPlayer.setVolume(leftVolume);
                }
            } else {
                Log.e(TAG, "OnSetVolumeListener: must contain LEFT_VOLUME and RIGHT_VOLUME events.");
            }
        }
    }

    // Copies an asset into the app data directory in 4 KB chunks, replacing any existing file of
    // that name. Nothing is copied if the directory is missing, and IO errors are only printed.
    private static void copyFile(Context context, String srcFileName, String dstFileName) {
        try {
            String userPath = getUserPath(context) + "/";
            File dstDir = new File(userPath);

            if (dstDir.exists()) {
                File dstFile = new File(dstDir, dstFileName);
                dstFile.createNewFile();
                // try-with-resources closes both streams even when a read or write fails.
                try (InputStream inAssets = context.getAssets().open(srcFileName);
                     FileOutputStream out = new FileOutputStream(dstFile)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = inAssets.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
            } else {
                Log.e( TAG, "Directory does not exist: " + dstDir);
            }
        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    Video getCurrentVideo() {
        return currentVideo;
    }

    Source getCurrentSource() {
        return currentSource;
    }

    public void shutdown() {
        // Releases both engines. A repeated call finds empty slots and only resets state.
        destroyPlayer();
        destroyNextPlayer();
    }

    private void destroyNextPlayer() {
        // Same release order as destroyPlayer, for the next slot only.
        if (nextVisualOnPlayer != null) {
            nextVisualOnPlayer.stop();
            nextVisualOnPlayer.close();
            nextVisualOnPlayer.destroy();
            nextVisualOnPlayer = null;
        }
    }

    boolean hasPendingSeek() {
        // True between a successful seekTo and the next emitDidSeekToEvent.
        return fromSeekPosition != -1;
    }

    void emitDidSeekToEvent() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        // Requires a current engine to read the playhead position.
        properties.put("playheadPosition", visualOnPlayer.getPosition());
        // seekPosition and fromSeekPosition both carry the stored seek target.
        properties.put("seekPosition", fromSeekPosition);
        properties.put("fromSeekPosition", fromSeekPosition);
        eventEmitter.emit("didSeekTo", properties);
        // Cleared after the emit, so hasPendingSeek turns false again.
        fromSeekPosition = -1;
    }

}
