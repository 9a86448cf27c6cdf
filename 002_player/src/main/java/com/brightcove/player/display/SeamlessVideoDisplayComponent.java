/*
 * Plays video through a VisualOn voOSBasePlayer in response to player events, keeping one active
 * player and at most one prebuffered next player. A setSource event probes the source URL on a new
 * thread and then emits openVideo. The openVideo listener either promotes the prebuffered player,
 * when its URL matches, or creates and opens a fresh one; switching to a prebuffered player calls
 * onPrepared, which emits videoDurationChanged and didSetSource. Play, seek and redraw wait for a
 * readyToPlay event while hasSurface is false, and the surface callbacks attach the view and turn
 * rendering on or off. One shared scheduled thread emits progress every 500 ms while playbackRate
 * is PLAYING, and caption styling moves from captionsStyleOptions events and stored preferences
 * into the player's subtitle settings.
 */
package com.brightcove.player.display;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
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

import com.brightcove.player.captioning.BrightcoveClosedCaptioningTextView;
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
import com.brightcove.player.util.ID3Util;
import com.brightcove.player.view.RenderView;
import com.brightcove.player.view.SeamlessVideoView;
import com.visualon.OSMPBasePlayer.voOSBasePlayer;
import com.visualon.OSMPSubTitle.voSubTitleFormatSetting;
import com.visualon.OSMPUtils.voOSDVRInfo;
import com.visualon.OSMPUtils.voOSHTTPHeader;
import com.visualon.OSMPUtils.voOSPerformanceDataImpl;
import com.visualon.OSMPUtils.voOSProgramInfo;
import com.visualon.OSMPUtils.voOSTimedTag;
import com.visualon.OSMPUtils.voOSType;
import com.visualon.OSMPUtils.voOSVideoPerformance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The annotations list the event names this component emits and listens for; the emitter built in
 * the constructor is created from this class, so names used with it belong in these lists.
 */
@Emits(
        events = {
                "addAnalyticsBaseParams",
                SeamlessVideoDisplayComponent.BITRATE_CHANGED,
                SeamlessVideoDisplayComponent.ID3_TAG,
                SeamlessVideoDisplayComponent.OPEN_VIDEO,
                SeamlessVideoDisplayComponent.SeamlessEvent.SEAMLESS_EVENT,
                SeamlessVideoDisplayComponent.VIDEO_START_BUFF,
                SeamlessVideoDisplayComponent.VIDEO_STOP_BUFF
        }
)
@ListensFor(
        events = {
            "account",
            "captionsAvailable",
            "setCaptionsState",
            "captionsStyleOptions",
            SeamlessVideoDisplayComponent.OPEN_VIDEO,
        }
)
@SuppressLint("ViewConstructor")
public class SeamlessVideoDisplayComponent extends VideoDisplayComponent {

    // Static, so the progress task of every instance runs on this one thread; startUpdater
    // schedules onto it and stopUpdater cancels the current task.
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);

    // PLAYING is the only state in which the progress task emits and the play listener refuses a
    // second play; every pause, stop, interrupt and destroy path sets STOPPED.
    enum PlaybackRate {
        STOPPED,
        PLAYING
    }

    // Emitted by the setSource listener after the URL probe succeeds and handled by
    // OnOpenVideoListener, which opens or promotes a player.
    public static final String OPEN_VIDEO = "openVideo";
    public static final String VIDEO_START_BUFF = "videoStartBuff";
    public static final String VIDEO_STOP_BUFF = "videoStopBuff";
    // Extra keys put into progress events: the seekable range from DVR info and the render counts
    // from the performance data.
    public static final String MIN_POSITION = "minPosition";
    public static final String MAX_POSITION = "maxPosition";
    public static final String FRAMES_PER_SECOND = "framesPerSecond";
    public static final String FRAMES_DROPPED = "framesDropped";
    public static final String BITRATE = "bitrate";
    public static final String BITRATE_CHANGED = "bitrateChanged";
    // Keys of the id3Tag event emitted from the player's onRequest callback: raw timestamp, raw
    // bytes and the frames parsed by ID3Util.
    public static final String ID3_TAG = "id3Tag";
    public static final String ID3_TIMESTAMP = "id3Timestamp";
    public static final String ID3_DATA = "id3Data";
    public static final String ID3_FRAMES = "id3Frames";

    // Subtype codes matched in capRenditionStartBitrate's switch; LTE, EHRPD and HSPAP are matched
    // through these constants rather than TelephonyManager fields.
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;

    private static final String TAG = SeamlessVideoDisplayComponent.class.getSimpleName();
    // Period of the progress task in milliseconds, used with a zero initial delay.
    private static final long PROGRESS_INTERVAL = 500;
    private static ResourceBundle resourceBundle;

    static {
        try {
            // If the bundle cannot be loaded, the exception is only printed and resourceBundle
            // stays null; every error message of this class is read from it through the keys
            // below.
            resourceBundle = ResourceBundle.getBundle("SeamlessMessages");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Keys into the SeamlessMessages bundle for the messages passed to emitErrorEvent.
    private static final String ACCOUNT_REQUIRED_ERROR = "accountRequiredError";
    private static final String UNABLE_TO_LOAD_NATIVE_LIBRARIES = "unableToLoadNativeLibraries";
    private static final String SEEK_FAILED = "seekFailed";
    // False from the moment openVideo creates a new player until onPrepared runs; while false, the
    // play listener defers play until didSetSource.
    private boolean hasOpenFinished;
    // Read by the progress task on the executor thread as well as by event listeners; volatile
    // makes a replaced or nulled player visible to that thread.
    private volatile voOSBasePlayer visualOnPlayer;
    // Player opened ahead of time by prebufferNextVideo; switchToNextPlayer moves it into
    // visualOnPlayer and clears this field.
    private volatile voOSBasePlayer nextVisualOnPlayer;

    // Written from listeners and surface callbacks and read by the progress task on another
    // thread, hence volatile.
    volatile PlaybackRate playbackRate = PlaybackRate.STOPPED;
    // Set by the account event; when null or blank, validateAccount instead requires a nonblank
    // pubId property on the video.
    private String account;

    // Substrings checked against the http.agent system property; a match leaves the feature
    // parameter out of the analytics base params.
    private static final String[] blacklistedDevices = {
            "AFTB"
    };

    // -1 means unset; createPlayer passes the offset to a new player only when it is greater than
    // -1.
    private int dvrPlaybackOffset = -1;

    // Changed only through setClosedCaptionsEnabled; read when a player is created and in
    // onPrepared to decide whether caption styles are applied.
    private boolean closedCaptionsEnabled = false;

    /**
     * Starting CAP Bitrate Enabled or not, by default, startCapEnabled is true, which means CAP will start at a bitrate related to current network type.
     */
    private boolean startCapEnabled = true;
    // -1 keeps the player's own buffer settings; any other value is passed to players created
    // afterwards, never to one already open.
    private int bufferInitialSize = -1;
    private int bufferMaxSize = -1;
    
    // Public and non-final, so the asset names can be changed before use; capXmlFileName is read
    // in the constructor and voVidDecDatFileName each time createPlayer runs.
    public static String voVidDecDatFileName = "voVidDec.dat";
    public static String capXmlFileName = "cap.xml";

    // -1 means no seek waiting; seekTo stores the requested position on success, and
    // emitDidSeekToEvent reports it and resets it to -1.
    private int fromSeekPosition = -1;

    // Set only on KitKat and later; addCaptioningChangeListener and removeCaptioningChangeListener
    // do nothing while it is null.
    private CaptioningManager captioningManager;
    private CaptioningChangeListener captioningChangeListener;

    // Key and value of the analytics base parameter marking playback through this component.
    private static final String FEATURE = "feature";
    /**
     * String value of the feature name sent with the tracking parameters of the current source.
     */
    private static final String VISUAL_ON = "visualon";
    
    // Fallbacks for keys not yet written to the ClosedCaptioningStyle preferences; 100 for text
    // size means a 1.0 scale.
    private static final int PREF_TEXT_COLOR_DEFAULT = 0xFFFFFFFF;
    private static final int PREF_TEXT_SIZE_DEFAULT = 100;
    private static final int PREF_EDGE_ATTRIBUTE_DEFAULT = 0x00;
    private static final int PREF_EDGE_COLOR_DEFAULT = 0;
    private static final int PREF_BACKGROUND_COLOR_DEFAULT = 0;
    // Converts the float caption size scale to the integer the player takes, e.g. 1.25f times 100
    // gives 125.
    private static final int TEXT_SIZE_SCALING_FACTOR = 100;
    // Last value of the setCaptionsState event; the listener applies it to the current player at
    // once.
    private boolean captionState;

    /**
     * Interface for events emitted by the {@link com.brightcove.player.display.SeamlessVideoDisplayComponent}.
     *
     */
    public interface SeamlessEvent {
        /**
         * Event name and property keys used for seamlessEvent, which is listed among the emitted
         * events.
         */
        String SEAMLESS_EVENT = "seamlessEvent";
        String ID = "id";

        String PARAM1 = "param1";
        String PARAM2 = "param2";
        String OBJ = "obj";
    }

    /**
     * Instantiates the display component.
     * @param view The surface view.
     * @param eventEmitter The event emitter.
     */
    public SeamlessVideoDisplayComponent(RenderView view, EventEmitter eventEmitter) {
        super(view, eventEmitter);
        // Every emit and listener below uses this wrapper, built from the base class's emitter and
        // this class, instead of the emitter passed in.
        this.eventEmitter = RegisteringEventEmitter.build(super.getEventEmitter(), getClass());

        // Runs before any player exists, so cap.xml is already in the app data directory when
        // createPlayer points the player at it.
        copyFile(context, capXmlFileName, "cap.xml");
        setHolderType();

        // Whenever base params are set without feature equal to visualon, the add event is emitted
        // again so the feature parameter is put back.
        eventEmitter.on("didSetAnalyticsBaseParams", new EventListener() {
            public void processEvent(Event event) {
                Map<String, String> params = (Map<String, String>) event.properties.get("baseParams");
                String feature = params.get(FEATURE);
                if (feature == null || !feature.equals(VISUAL_ON)) {
                    emitAddAnalyticsBaseParams();
                }
            }
        });
        // set the stored account property
        eventEmitter.on("account", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Stored for validateAccount, which runs when the next player is created.
                account = (String) event.properties.get("value");
            }
        });
        eventEmitter.on("captionsAvailable", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Reapplies the styles last saved in preferences to the current player's subtitle
                // settings; without a player, nothing happens.
                getSubtitleFormatSharedPreferences();
            }
        });
        eventEmitter.on("setCaptionsState", new EventListener() {
            @Override
            public void processEvent(Event event) {                
                // The boolean property is cast and unboxed, so the event is expected to carry it.
                captionState = (Boolean) event.properties.get("boolean");
                if(visualOnPlayer != null) {
                    // toggle subtitle display
                    if(captionState) {
                        // Param 42 is the subtitle display switch also used by
                        // setClosedCaptionsEnabled and createPlayer: 1 shows, 0 hides.
                        visualOnPlayer.SetParam(42, 1);  
                    }
                    else {
                        visualOnPlayer.SetParam(42, 0);  
                    }                
                }
            }
        });
        eventEmitter.on("captionsStyleOptions", new EventListener() {
            @Override
            public void processEvent(Event event) {
                // Every style property is read up front; the three integer colors and the
                // highlight come through getIntegerProperty.
                Typeface fontStyle = (Typeface) event.properties.get("captionFont");
                float fontSizeScale = (Float) event.properties.get("captionFontSize");
                int color = event.getIntegerProperty("captionFontColor");
                BrightcoveClosedCaptioningTextView.EdgeAttribute edgeAttribute = (BrightcoveClosedCaptioningTextView.EdgeAttribute) event.properties.get("captionEdgeType");
                int edgeColor = event.getIntegerProperty("captionEdgeColor");
                int highlightColor = event.getIntegerProperty("captionHighlight");
                int backgroundColor = event.getIntegerProperty("captionBackground");
                
                voOSBasePlayer player = getSeamlessPlayer();
                voSubTitleFormatSetting style = null;
                if(player != null) {
                    // The player's current subtitle settings object is edited in place with the
                    // values from the event.
                    style = (voSubTitleFormatSetting)player.GetParam(10497);
                    // Typefaces other than the four matched below keep style 0, the same as
                    // Typeface.DEFAULT.
                    int newStyle = 0;
                    
                    // Bold and italic come from the Typeface itself, independent of the family
                    // mapping below.
                    style.setFontBold(fontStyle.isBold());
                    style.setFontItalic(fontStyle.isItalic());
                    
                    // map the typeface to the player's subtitle font style
                    if(fontStyle.equals(Typeface.MONOSPACE)) {
                        newStyle = 8;
                    }
                    else if(fontStyle.equals(Typeface.SANS_SERIF)) {
                        newStyle = 9;
                    }
                    else if(fontStyle.equals(Typeface.SERIF)) {
                        newStyle = 10;
                    }
                    else if(fontStyle.equals(Typeface.DEFAULT)) {
                        newStyle = 0;
                    }
                    
                    style.setFontStyle(newStyle);
                    // E.g. a captionFontSize of 0.75f becomes 75 here.
                    int sizeScale = (int) (fontSizeScale * TEXT_SIZE_SCALING_FACTOR);
                    style.setFontSizeScale(sizeScale);
                    style.setFontColor(color);
                    // The enum ordinal is used as the edge type, so the order of EdgeAttribute
                    // values decides the number sent to the player.
                    style.setEdgeType(edgeAttribute.ordinal());
                    style.setEdgeColor(edgeColor);
                    style.setBackgroundColor(backgroundColor);

                    // Saved so getSubtitleFormatSharedPreferences can reapply the same style on a
                    // later captionsAvailable; highlightColor is only stored, not set on the
                    // style.
                    setSubtitleFormatSharedPreferences(backgroundColor, highlightColor,
                            newStyle, color, sizeScale, edgeAttribute.ordinal(), edgeColor);
                }
            }
        });

        // openVideo events are handled by OnOpenVideoListener, which opens the video named in the
        // event.
        addListener(OPEN_VIDEO, new OnOpenVideoListener());

        // CaptioningManager exists only from KitKat on, so older devices never read the system
        // caption state.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            initCaptioningManager();
        }

        // First emit, so the feature parameter is requested before any didSetAnalyticsBaseParams
        // arrives.
        emitAddAnalyticsBaseParams();
    }

    // Applies stored caption style values to the current player's subtitle settings, using the
    // defaults for missing keys; with no player or no settings object it does nothing.
    private void getSubtitleFormatSharedPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(
                "ClosedCaptioningStyle", Context.MODE_PRIVATE);
        
        voOSBasePlayer player = getSeamlessPlayer();
        voSubTitleFormatSetting style = null;
        if(player != null) {
            style = (voSubTitleFormatSetting)player.GetParam(10497);
            if(style != null) {
                // The stored Typeface value is the player font style number saved by the
                // captionsStyleOptions listener, with 0 as the default.
                int currentTypeface_value = prefs.getInt("Typeface", 0);
                style.setFontStyle(currentTypeface_value);
                int currentTextSize_value = prefs.getInt("TextSize", PREF_TEXT_SIZE_DEFAULT);
                style.setFontSizeScale(currentTextSize_value);
                
                int currentTextColor_value = prefs.getInt("TextColor", PREF_TEXT_COLOR_DEFAULT);
                style.setFontColor(currentTextColor_value);
                
                int currentEdgeAttr_value = prefs.getInt("EdgeAttribute", PREF_EDGE_ATTRIBUTE_DEFAULT);
                style.setEdgeType(currentEdgeAttr_value);
                
                int currentEdgeColor_value = prefs.getInt("EdgeColor", PREF_EDGE_COLOR_DEFAULT);
                style.setEdgeColor(currentEdgeColor_value);
                
                int currentBackgroundColor_value = prefs.getInt("BackgroundColor", PREF_BACKGROUND_COLOR_DEFAULT);
                style.setBackgroundColor(currentBackgroundColor_value);
            }
        }
    }
    
    // Writes all seven style values to the ClosedCaptioningStyle preferences under the keys
    // getSubtitleFormatSharedPreferences reads back.
    private void setSubtitleFormatSharedPreferences(int backgroundColor, int highlightColor, 
            int typeface, int textColor, int textSize, int edgeAttribute, int edgeColor) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ClosedCaptioningStyle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("BackgroundColor", backgroundColor);
        editor.putInt("HighlightColor", highlightColor);   
        editor.putInt("Typeface", typeface);
        editor.putInt("TextColor", textColor);
        editor.putInt("TextSize", textSize);
        editor.putInt("EdgeAttribute", edgeAttribute);
        editor.putInt("EdgeColor", edgeColor);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initCaptioningManager() {
        // Copies the system caption enabled state into this component, which, when enabled, also
        // registers the captioning change listener.
        captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        if (captioningManager != null) {
            setClosedCaptionsEnabled(captioningManager.isEnabled());
        }
    }

    // On API 10 and below the surface type is set to normal explicitly; newer versions leave the
    // holder unchanged.
    private void setHolderType() {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            renderView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        }
    }

    private void emitAddAnalyticsBaseParams() {
        // On a blacklisted device the map is emitted empty, so no feature parameter is added.
        HashMap<String, String> newParams = new HashMap<String, String>();
        if (!deviceOnBlacklist()) {
            newParams.put(FEATURE, VISUAL_ON);
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("baseParams", newParams);
        eventEmitter.emit("addAnalyticsBaseParams", properties);
    }

    private boolean deviceOnBlacklist() {
        // Each blacklisted entry is matched as a substring anywhere in the user agent, e.g. any
        // agent containing AFTB counts.
        String userAgent = System.getProperty("http.agent");
        for (String badDevice : blacklistedDevices) {
            if (userAgent.contains(badDevice)) {
                return true;
            }
        }
        return false;
    }

    // Registers the handlers for the playback events; each handler class below marks its
    // processEvent with @Default.
    protected void initializeListeners() {
        addListener("play", new SeamlessOnPlayListener());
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

    // Runs every 500 ms on a single shared thread. Progress is emitted only while PLAYING, and
    // only for live streams or when both duration and position are known. A play after a pause
    // replaces the running task instead of adding a second one.
    protected void startUpdater() {
        // Cancelling first means a play after a pause replaces the running task instead of adding
        // a second one.
        stopUpdater();
        updater = EXECUTOR.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                if (visualOnPlayer != null) {
                    // For a video on demand stream the duration must be known; a live stream needs
                    // only a nonnegative position.
                    if ((isLive() || visualOnPlayer.GetDuration() > 0) &&
                            visualOnPlayer.GetPos() >= 0) {
                        if (playbackRate == PlaybackRate.PLAYING) {
                            Map<String, Object> properties = new HashMap<String, Object>();
                            properties.put("video", currentVideo);
                            properties.put("playheadPosition", visualOnPlayer.GetPos());
                            properties.put("duration", visualOnPlayer.GetDuration());
                            
                            // The object returned for param 50331669 is cast to DVR info; when
                            // null, no range keys are added.
                            voOSDVRInfo dvrInfo = (voOSDVRInfo) visualOnPlayer
                                    .GetParam(50331669);
                            if(dvrInfo != null) {
                                properties.put(MIN_POSITION, dvrInfo.getStartTime());
                                // For live streams the maximum is the live edge, and the playhead
                                // is replaced by the DVR playing time cast to int.
                                if (isLive()) {
                                    properties.put(MAX_POSITION, dvrInfo.getLiveTime());
                                    properties.put("playheadPosition", (int)dvrInfo.getPlayingTime());
                                } else if (dvrInfo.getEndTime() > 0) {
                                    properties.put(MAX_POSITION, dvrInfo.getEndTime());
                                } else {
                                    properties.put(MAX_POSITION, visualOnPlayer.GetDuration());
                                }
                            }

                            // The object returned for param 53 is cast to video performance data
                            // and supplies rendered and dropped frame counts.
                            voOSVideoPerformance performance = (voOSVideoPerformance) visualOnPlayer
                                    .GetParam(53);
                            if (performance != null) {
                                properties.put(FRAMES_PER_SECOND, performance.RenderNum());
                                properties.put(FRAMES_DROPPED, performance.RenderDropNum());
                            }
                            // Emitted from the executor thread, not the thread that handles the
                            // player events.
                            eventEmitter.emit("progress", properties);
                        }
                    }
                }
            }
        }, 0, PROGRESS_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns whether or not the video stream is live.
     */
    public boolean isLive() {
        boolean live = false;
        if (visualOnPlayer != null) {
            // Only program 0 is checked; with no player or no program info the stream counts as
            // not live.
            voOSProgramInfo programInfo = (voOSProgramInfo)visualOnPlayer.GetProgramInfo(0);
            if (programInfo != null) {
                live = programInfo.getProgramType() ==
                        voOSType.VOOSMP_SRC_PROGRAM_TYPE.VOOSMP_SRC_PROGRAM_TYPE_LIVE;
            }
        }
        return live;
    }
    
    /**
     * Draws the current video frame onto the display.
     * @return True if the video frame is drawn successfully and
     * false otherwise.
     */
    public boolean redraw() {
        Log.v(TAG, "redraw");
        boolean result = false;
        if (visualOnPlayer != null) {
            if (hasSurface) {
                // Seeking to the current position makes the player draw that frame again; SetPos
                // returning -1 means failure.
                result = visualOnPlayer.SetPos(visualOnPlayer.GetPos()) != -1;
            } else {
                // Without a surface the redraw waits for the next readyToPlay and the method
                // returns false right away.
                eventEmitter.once("readyToPlay", new EventListener() {
                    public void processEvent(Event event) {
                        visualOnPlayer.SetPos(visualOnPlayer.GetPos());
                    }
                });
            }
        }
        return result;
    }

    /**
     * This component does not support the <code>getMediaPlayer()</code> method the same way as
     * the {@link com.brightcove.player.display.NativeVideoDisplayComponent}. Instead, use the
     * <code>getSeamlessPlayer()</code> method to manipulate the underlying VisualOn Video Player.
     * @return <code>UnsupportedOperationException</code> will never return a value.
     */
    public MediaPlayer getMediaPlayer() {
        // Always throws, since playback here runs through the VisualOn player returned by
        // getSeamlessPlayer.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the object supporting the underlying VisualOn Video Player.
     * @return The object supporting the underlying VisualOn Video Player,
     * or <code>null</code> if it has not yet been created.
     */
    public voOSBasePlayer getSeamlessPlayer() {
        return visualOnPlayer;
    }

    /**
     * Returns the the status of the closed captioning feature.
     * @return <code>true</code> if closed captioning is enabled and
     * <code>false</code> otherwise.
     */
    public boolean getClosedCaptionsEnabled() {
        return closedCaptionsEnabled;
    }

    /**
     * Enables or disables the closed captioning feature.
     * <p>When this method is called with a <code>true</code> argument
     * the underlying VisualOn Video Player is enabled for closed
     * captions.</p>
     * @param enabled Set to <code>true</code> to enable and <code>false</code>
     * to disable closed captions.
     */
    public void setClosedCaptionsEnabled(boolean enabled) {
        // Calls with the current value change nothing, so the listener is never added twice.
        if (closedCaptionsEnabled != enabled) {
            if (enabled) {
                if(visualOnPlayer != null) {
                    visualOnPlayer.SetParam(42, 1);
                }

                // HACK: force re-layout of renderView...
                ViewParent parent = renderView.getParent();
                if (parent instanceof SeamlessVideoView) {
                    // HACK: store state...
                    final PlaybackRate originalPlaybackRate = playbackRate;

                    // HACK: remove from current view container...
                    SeamlessVideoView container = (SeamlessVideoView) parent;
                    container.removeView((View) renderView);

                    // HACK: wrap old view and replace it with another layered
                    // container...
                    RelativeLayout relativeLayout = new RelativeLayout(renderView.getContext());
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    // The same match-parent, centered params are set on the view and used when
                    // adding it to the new layout.
                    renderView.setLayoutParams(relativeParams);
                    relativeLayout.addView((View) renderView, relativeParams);
                    container.addView(relativeLayout);

                    // HACK: trigger layout again...
                    if (originalPlaybackRate == PlaybackRate.PLAYING) {
                        // If it was playing, playback restarts from the player's current position
                        // on the next readyToPlay; position 0 differs from it by at most 1000 ms
                        // only near the start, so otherwise play seeks to 0.
                        eventEmitter.once(
                                "readyToPlay",
                                new EventListener() {
                                    public void processEvent(Event event) {
                                        play(visualOnPlayer, 0, false);
                                    }
                                }
                        );
                    }
                }
                // From KitKat on, system caption style changes are followed through a
                // CaptioningChangeListener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    addCaptioningChangeListener();
                }
            } else {
                // Below KitKat, disabling only updates the flag; the player param and listener are
                // left as they are.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if(visualOnPlayer != null) {
                        visualOnPlayer.SetParam(42, 0);
                    }
                    removeCaptioningChangeListener();
                }
            }
            closedCaptionsEnabled = enabled;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addCaptioningChangeListener() {
        if (captioningManager != null) {
            // The listener gets this component, and a new one replaces any earlier reference each
            // time captions are enabled.
            captioningChangeListener = new CaptioningChangeListener(this);
            captioningManager.addCaptioningChangeListener(captioningChangeListener);
        } 
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void removeCaptioningChangeListener() {
        // Clearing the field lets initCaptioningStyles skip the style push while captions are off.
        if (captioningManager != null && captioningChangeListener != null) { 
            captioningManager.removeCaptioningChangeListener(captioningChangeListener);
            captioningChangeListener = null;
        }
    }

    /**
     * Returns whether or not the start bitrate cap is enabled.
     *
     * @return <code>true</code> if the start bitrate cap is enabled, <code>false</code> otherwise.
     */
    public boolean getStartCapEnabled() {
        return startCapEnabled;
    }

    /**
     * Sets whether or not to cap the start bitrate according to the current network type.
     *
     * @param enabled <code>true</code> to enable the start bitrate cap,
     * <code>false</code> to disable it.
     */
    public void setStartCapEnabled(boolean enabled) {
        this.startCapEnabled = enabled;
    }

    /**
     * Sets the initial size of the buffer.
     */
    public void setBufferInitialSize(int size) {
        // Takes effect on the next player createPlayer builds; -1 restores the player's default.
        bufferInitialSize = size;
    }

    /**
     * Sets the maximum size of the buffer.
     */
    public void setBufferMaxSize(int size) {
        bufferMaxSize = size;
    }

    /**
     * Sets the application context.
     */
    public void setContext(Context context) {
        // Replaces the context used for preferences, system services, assets and the data
        // directory from this call on.
        this.context = context;
    }

    /**
     * Sets the DVR playback offset passed to newly created players.
     */
    public void setDVRPlaybackOffset(int offset) {
        // Applied only to players created after this call, and only when the offset is greater
        // than -1.
        dvrPlaybackOffset = offset;
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view is attached to both players so a prebuffered player can render once promoted;
        // rendering is turned on only for the active one.
        Log.d(TAG, "surfaceCreated");
        if (visualOnPlayer != null) {
            visualOnPlayer.SetParam(31, 1);
            visualOnPlayer.SetView((View) renderView);
            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.SetView((View) renderView);
            }
        }
        // Play, seek and redraw check this flag to decide between acting now and waiting for
        // readyToPlay.
        hasSurface = true;
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged: w = " + w + ", h = " + h);

        if (visualOnPlayer != null) {
            DisplayMetrics dm = null;          
            // Display size comes from the Activity's screen metrics; with any other context it is
            // skipped and only the aspect ratio is updated.
            if (context instanceof Activity) {              
                dm = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                visualOnPlayer.SetDisplaySize(dm.widthPixels, dm.heightPixels);
            }
            else {
                Log.w(TAG, "Unable to set display size, because context is not an instance of Activity.");
            }
            
            visualOnPlayer.updateVideoAspectRatio(w, h);
            visualOnPlayer.SetParam(4135, 1);

            // The next player gets the same aspect ratio, and the display size only when the
            // metrics were read above.
            if (nextVisualOnPlayer != null) {
                nextVisualOnPlayer.updateVideoAspectRatio(w, h);
                if(dm != null) {
                    nextVisualOnPlayer.SetDisplaySize(dm.widthPixels, dm.heightPixels);
                }
                nextVisualOnPlayer.SetParam(4135, 1);
            }
        }
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        if (visualOnPlayer != null) {
            // A playing video is paused and reported with didPause at its current position, so the
            // state matches what the user sees.
            if (playbackRate == PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
                playbackRate = PlaybackRate.STOPPED;
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.GetPos());
                eventEmitter.emit("didPause", props);
            }
            // Rendering is turned off whether or not the video was playing.
            visualOnPlayer.SetParam(31, 0);
        }
        hasSurface = false;
    }

    // Overwrites visualOnPlayer without releasing it, so callers destroy the active player first,
    // as openVideo and the completion listener do.
    private void switchToNextPlayer() {
        visualOnPlayer = nextVisualOnPlayer;
        nextVisualOnPlayer = null;
        currentVideo = nextVideo;
        nextVideo = null;
        currentSource = nextSource;
        nextSource = null;
        // The promoted player was already opened during prebuffering, so onPrepared is called
        // directly to announce the source.
        onPrepared();
    }

    protected void onPrepared() {
        // Lets a waiting play proceed; the play listener checks this flag together with a nonnull
        // player.
        hasOpenFinished = true;
        // Caption styles are pushed only when captions are enabled on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && closedCaptionsEnabled) {
            initCaptioningStyles();
        }
        
        Map<String, Object> properties;

        properties = new HashMap<String, Object>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        // Duration is read from the player that has just become active.
        properties.put("duration", visualOnPlayer.GetDuration());
        eventEmitter.emit("videoDurationChanged", properties);

        // Fires listeners waiting for the source, such as a deferred play or the play emitted
        // after a completed video.
        EventUtil.emit(eventEmitter, "didSetSource", currentVideo, currentSource);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initCaptioningStyles() {
        // Pushes the current system font scale, locale and user style through the same listener
        // methods that handle later system changes.
        if (captioningChangeListener != null && captioningManager != null) {
            captioningChangeListener.onFontScaleChanged(captioningManager.getFontScale());
            captioningChangeListener.onLocaleChanged(captioningManager.getLocale());
            captioningChangeListener.onUserStyleChanged(captioningManager.getUserStyle());
        }
    }

    protected void openVideo(Video video, Source source) {
        Log.v(TAG, "openVideo: " + source.getUrl());
        // Any active player is released before opening, which also stops progress updates and sets
        // STOPPED.
        destroyPlayer();
        // Reuse needs an equal URL string and a live prebuffered player, e.g. a prebuffered source
        // with the same URL skips a second open.
        if (nextSource != null && nextSource.getUrl().equals(source.getUrl()) &&
                nextVisualOnPlayer != null) {
            switchToNextPlayer();
        } else {
            // A new player has not finished opening yet, so plays are deferred until didSetSource.
            hasOpenFinished = false;
            visualOnPlayer = createPlayer(video, source);
        }
    }

    // Returns a string of the same length with each character code lowered by one, e.g. "B2"
    // becomes "A1".
    private String unshiftString(String strTemp) {
        int nLen = strTemp.length();
        StringBuffer  sb = new StringBuffer ();
        int nTemp;
        for (int i = 0; i < nLen; i++) {
            nTemp = (int)strTemp.charAt(i);
            nTemp--;
            char cResult = (char)nTemp;
            sb.append(cResult);
        }
        strTemp = sb.toString();
        return strTemp;
    }

    // Builds, configures and opens a player for the source; returns null when the account check
    // fails or Open returns nonzero.
    private voOSBasePlayer createPlayer(Video video, Source source) {
        final String url = source.getUrl();
        Log.v(TAG, "createPlayer: " + url);
        if (!validateAccount(video)) {
            return null;
        }
        // The subclass handles player requests; only request id 33554464 with param1 equal to 1
        // emits an id3Tag event, and every request returns 0.
        voOSBasePlayer player = new voOSBasePlayer() {
            @Override
            public int onRequest(int nID, int nParam1, int nParam2, Object obj) {
                switch (nID) {
                case 33554464: // ID3 tag
                    if(nParam1 == 1) {
                        voOSTimedTag tag = (voOSTimedTag) obj;

                        Log.v(TAG, "ID3 Tag, timestamp: " + tag.TimeStamp() + ", data: "
                                + Arrays.toString(tag.Data()) + ", length: " + tag.Data().length);

                        Map<String, Object> properties = new HashMap<String, Object>();
                        properties.put(ID3_TIMESTAMP, tag.TimeStamp());
                        properties.put(ID3_DATA, tag.Data());
                        // Raw bytes and the frames parsed from them are both sent, so listeners
                        // can use either.
                        properties.put(ID3_FRAMES, ID3Util.parse(tag.Data()));
                        eventEmitter.emit(ID3_TAG, properties);
                    }
                    break;
                default:
                    break;

                }
                return 0;
            }

        };
        // Native libraries are looked up in the lib folder of the app's data directory.
        String path = getUserPath(context) + "/lib/";
        try {
            int nRC = player.Init(context, path, null, 0, 0, 0);
            // Configuration and Open run only when Init returns 0.
            if (nRC == 0) {
                player.SetDisplaySize(renderView.getWidth(), renderView.getHeight());
                player.SetView((View) renderView);
                // The event listener gets this component and the player being created.
                player.setEventListener(new SeamlessEventListener(this, player));
                
                // The asset is read into a 32768-byte buffer that is passed to the player as param
                // 43; if the asset cannot be opened, the buffer stays all zero.
                byte pByteBuffer[] = new byte[0x8000];
                InputStream inStream = null;
                try {
                    inStream = context.getAssets().open(voVidDecDatFileName);
                    inStream.read(pByteBuffer);
                    inStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                player.SetParam(43, pByteBuffer);
                
                //set drm
                player.SetParam(50331649, "voDRM");
                player.SetParam(50331650, "voGetDRMAPI");
                player.SetParam(8, 0);

                // points the player at the cap.xml copied from the assets dir
                String capFileDir = getUserPath(context) + "/";
                // Points the player at the cap.xml copied into the data directory by the
                // constructor.
                player.SetParam(50331660, capFileDir + "/" + "cap.xml");
                
                String str = "WJTVBMPO.CSJHIUDPWF.7D4C8CC9F:4153CG:C5G7EG:DDC933C3";
                str = unshiftString(str);
                player.SetParam(9, str);

                // 50331680 takes the DVR offset set through setDVRPlaybackOffset.
                if (dvrPlaybackOffset > -1) {
                    player.SetParam(50331680,
                            dvrPlaybackOffset);
                }
                
                // With captions enabled, subtitle display is turned on and a nonempty captioning
                // property of the video is passed as param 55.
                if (closedCaptionsEnabled) {
                    player.SetParam(42, 1);
                    String captioningUrl = (String) video.getProperties().get("captioning");
                    if(captioningUrl != null && !captioningUrl.isEmpty()) {
                        player.SetParam(55, captioningUrl);	
                    }                    
                }
                
                int enableCC = 0;
                player.SetParam(10498, enableCC);

                // Set Source open header.
                setHeaders(player, video, source);

                // capping start bitrate
                if (startCapEnabled) {
                    // Caps the starting bitrate from the current network type before Open.
                    capRenditionStartBitrate(player);
                }

                // Buffer sizes are set only when configured; -1 leaves the player's values.
                if (bufferInitialSize != -1) {
                    player.SetParam(50331667, bufferInitialSize);
                }

                if (bufferMaxSize != -1) {
                    player.SetParam(50331673, bufferMaxSize);
                }

                // Rendering stays off until play or seek turns it on.
                player.SetParam(31, 0);
                // Open Media
                nRC = player.Open(url, 33, 0, 0, 0);
                // A failed open emits sourceNotPlayable with the error code; the player is
                // released and null is returned.
                if (nRC != 0) {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("video", video);
                    properties.put("source", source);
                    properties.put("errorCode", nRC);
                    eventEmitter.emit("sourceNotPlayable", properties);
                    // A failed open emits sourceNotPlayable for the video it was opening, with the
                    // error code, releases the player and returns null.
                    player.Close();
                    player.Uninit();
                    player = null;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing native library is reported as an error event with the bundle message.
            Log.e(TAG, "Unable to load native libraries", e);
            emitErrorEvent(resourceBundle.getString(UNABLE_TO_LOAD_NATIVE_LIBRARIES));
        }
        return player;
    }

    // An account set through the account event is enough; otherwise a nonblank pubId on the video
    // is required, e.g. account null with pubId 123 passes, while blank values for both emit the
    // account error.
    private boolean validateAccount(Video video) {
        boolean valid = true;
        if (account == null || account.trim().isEmpty()) {
            if (video == null) {
                emitErrorEvent(resourceBundle.getString(ACCOUNT_REQUIRED_ERROR));
                valid = false;
            } else {
                String pubId = video.getStringProperty("pubId");
                if (pubId == null || pubId.trim().isEmpty()) {
                    emitErrorEvent(resourceBundle.getString(ACCOUNT_REQUIRED_ERROR));
                    valid = false;
                }
            }
        }
        return valid;
    }

    // Each header from getHeaders is passed to the player as its own param call; a null map sets
    // no headers.
    private static void setHeaders(voOSBasePlayer player, Video video, Source source) {
        Map<String, String> headers = getHeaders(video, source);
        if (headers != null) {
            // Set source URL headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                player.SetParam(
                        50331674,
                        new voOSHTTPHeader(entry.getKey(), entry.getValue(), 0, null)
                );
            }
        }
    }

    // Logs the message and emits it in an error event.
    private void emitErrorEvent(String errorMessage) {
        Log.e(TAG, errorMessage);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("errorMessage", errorMessage);
        eventEmitter.emit("error", properties);
    }

    @SuppressLint("SdCardPath")
    private static String getUserPath(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String userPath = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null && info.applicationInfo != null) {
                userPath = info.applicationInfo.dataDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            userPath = "/data/data/" + packageName;
        }
        return userPath;
    }

    protected void destroyPlayer() {
        Log.v(TAG, "destroyPlayer: visualOnPlayer = " + visualOnPlayer);
        // The progress task is cancelled before the player is released.
        stopUpdater();
        if (visualOnPlayer != null) {
            // Release goes Stop, Close, Uninit; the prebuffered player is left for
            // destroyNextPlayer.
            visualOnPlayer.Stop();
            visualOnPlayer.Close();
            visualOnPlayer.Uninit();
            visualOnPlayer = null;
        }
        playbackRate = PlaybackRate.STOPPED;
    }

    // Starts the given player; with preBuffering true it only runs, without enabling rendering,
    // marking PLAYING or emitting didPlay.
    protected void play(voOSBasePlayer player, int position, boolean preBuffering) {
        Log.v(TAG, "play: hasSurface = " + hasSurface + ", prebuffering = " + preBuffering);
        if (hasSurface) {
            // A seek happens only for a nonnegative position more than 1000 ms from the current
            // one, e.g. 5400 from 5000 does not seek, 7000 does.
            if (position >= 0 && Math.abs(position - player.GetPos()) > 1000) {
                player.SetPos(position);
            }
            player.Run();
            if(!preBuffering) {
                visualOnPlayer.SetParam(31, 1);
                playbackRate = PlaybackRate.PLAYING;
                startUpdater();
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", player.GetPos());
                eventEmitter.emit("didPlay", props);
            }
        } else {
            // Without a surface the same call is repeated on the next readyToPlay.
            eventEmitter.once("readyToPlay", new EventListener() {
                public void processEvent(Event event) {
                    play(player, position, preBuffering);
                }
            });
        }
    }

    // Releases the current player, stores the new video and source, and probes the URL before
    // openVideo is emitted.
    private class SeamlessOnSetSourceListener implements EventListener {

        @Default
        public void processEvent(final Event event) {
            Log.v(TAG, "OnSetSourceListener");
            // The old player is released before the probe, so nothing plays during it.
            destroyPlayer();
            currentVideo = (Video) event.properties.get("video");
            currentSource = (Source) event.properties.get("source");

            // A null source or URL stops here with no event.
            if (currentSource != null && currentSource.getUrl() != null) {
                // The URL is probed off the calling thread because a blocking HTTP request is not
                // allowed on the main thread. OPEN_VIDEO is emitted only when the response code is
                // below 400; a probe that gets no response emits an error.
                new Thread(new Runnable() {
                    public void run() {
                        URL url = null;
                        try {
                            url = new URL(currentSource.getUrl());
                            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                            // Request an uncompressed response.
                            httpCon.setRequestProperty("Accept-Encoding", "");
                            int code = httpCon.getResponseCode();
                            httpCon.disconnect();
                            // E.g. 200 or 302 opens the video, while 404 emits sourceNotPlayable
                            // with the code.
                            if(code < 400) {
                                // The original setSource properties are forwarded, so
                                // OnOpenVideoListener reads the same video and source.
                                eventEmitter.emit(OPEN_VIDEO, event.properties);
                            } else {
                                Map<String, Object> properties = new HashMap<String, Object>();
                                properties.put("video", currentVideo);
                                properties.put("source", currentSource);
                                properties.put("errorMessage", "HTTP response code: " + code);
                                eventEmitter
                                        .emit("sourceNotPlayable", properties);
                            }
                        } catch(UnknownHostException e) {
                            // Hosts containing an underscore may fail to resolve here;
                            // open the video anyway.
                            if(url != null && url.getHost().indexOf("_")>0 ) {
                                // Hosts containing an underscore are opened without a successful
                                // probe; other unknown hosts emit an error.
                                eventEmitter.emit(OPEN_VIDEO, event.properties);
                            } else {
                               e.printStackTrace();
                               emitErrorEvent(e.toString());
                            }
                        } catch (Exception e) {
                            // Any other failure, such as a malformed URL or I/O error, is reported
                            // as an error event.
                            e.printStackTrace();
                            emitErrorEvent(e.toString());
                        }
                    }
                }).start();
            }
        }
    }

    // Plays at once when the player has opened, otherwise waits for didSetSource; without a source
    // it only logs.
    private class SeamlessOnPlayListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPlayListener: hasOpenFinished = " + hasOpenFinished +
                    ", playbackRate = " + playbackRate);
            if (currentSource != null) {
                // The requested playhead goes to play, which seeks only when it differs enough
                // from the current position.
                final int position = event.getIntegerProperty("playheadPosition");
                if (visualOnPlayer != null && hasOpenFinished) {
                    if (playbackRate != PlaybackRate.PLAYING) {
                        play(visualOnPlayer, position, false);
                    } else {
                        Log.w(TAG, "Already playing.");
                    }
                } else { // call play after source has been set and open was done
                    // The position captured now is used once the source is set; if no player
                    // exists by then, nothing plays.
                    eventEmitter.once("didSetSource", new EventListener() {
                        @Default
                        public void processEvent(Event event) {
                            if(visualOnPlayer != null){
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

    // Releases the prebuffered player with the same Stop, Close, Uninit sequence as destroyPlayer.
    private void destroyNextPlayer() {
        if (nextVisualOnPlayer != null) {
            nextVisualOnPlayer.Stop();
            nextVisualOnPlayer.Close();
            nextVisualOnPlayer.Uninit();
            nextVisualOnPlayer = null;
        }
    }

    // Keeps one prebuffered player: an equal source keeps the existing one, a different source
    // replaces it.
    private class SeamlessOnPrebufferNextVideoListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPrebufferNextVideoListener");

            if (nextVisualOnPlayer != null) {
                // if same video don't destroy
                if (nextSource != null && nextSource.equals(event.properties.get("source"))) {
                    // Same source as already prebuffered, so the open player is kept as it is.
                    return;
                }
                // otherwise destroy prebuffering player
                destroyNextPlayer();
            }

            // nextVideo and nextSource are stored even when no player is created, and openVideo
            // compares against nextSource's URL.
            nextVideo = (Video) event.properties.get("video");
            nextSource = (Source) event.properties.get("source");
            if (nextSource != null && nextSource.getUrl() != null) {
                // Creating a player opens it now; it stays unplayed until openVideo or the
                // completion listener promotes it.
                nextVisualOnPlayer = createPlayer(nextVideo, nextSource);
            }
        }
    }

    private class SeamlessOnStopListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnStopListener");

            // didStop reports the position before both players are released.
            if (visualOnPlayer != null) {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.GetPos());
                eventEmitter.emit("didStop", props);
            }

            destroyPlayer();
            destroyNextPlayer();
        }
    }

    // Picks a start bitrate cap from the active network; Wi-Fi, no connection and unlisted mobile
    // subtypes keep Integer.MAX_VALUE.
    private void capRenditionStartBitrate(voOSBasePlayer player) {
        ConnectivityManager connManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        int maxBitrate = Integer.MAX_VALUE;
        if (networkInfo != null && networkInfo.isConnected()) {
            int netType = networkInfo.getType();
            int netSubtype = networkInfo.getSubtype();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                Log.v(TAG, "wifi");
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                Log.v(TAG, "subtype: " + netSubtype);
                // E.g. EDGE gives 50000 and LTE 10000000.
                switch (netSubtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    maxBitrate = 100000;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    maxBitrate = 50000;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    maxBitrate = 400000;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    maxBitrate = 14000;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    maxBitrate = 400000;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    maxBitrate = 600000;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    maxBitrate = 50000;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    maxBitrate = 2000000;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    maxBitrate = 700000;
                    break;
                case NETWORK_TYPE_HSPAP:
                    maxBitrate = 10000000;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    maxBitrate = 5000000;
                    break;
                case NETWORK_TYPE_LTE:
                    maxBitrate = 10000000;
                    break;
                case NETWORK_TYPE_EHRPD:
                    maxBitrate = 1000000;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    maxBitrate = 1000000;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    maxBitrate = 250000;
                    break;
                default:
                    break;
                }
            }
        }
        // The cap is handed to the player in a performance data object as param 50331661.
        player.SetParam(50331661,
                new voOSPerformanceDataImpl(
                        5,
                        maxBitrate, 0, 0, 0, 0));
    }

    private class SeamlessOnSeekListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            final int position = event.getIntegerProperty("seekPosition");
            // -1 is treated as a missing seekPosition and only logged.
            if (position != -1) {
                if (visualOnPlayer != null) {
                    if (hasSurface) {
                        seekTo(position);
                    } else {
                        // if surface not ready
                        eventEmitter.once("readyToPlay", new EventListener() {
                            public void processEvent(Event event) {
                                seekTo(position);
                            }
                        });
                    }
                }
            } else {
                Log.e(TAG, "Seek event must contain a seekPosition property");
            }
        }
    }

    private void seekTo(int position) {
        // Rendering is turned on before seeking so the new frame is shown.
        visualOnPlayer.SetParam(31, 1);
        int result = visualOnPlayer.SetPos(position);
        if (result == -1) {
            // On failure the error message comes from the bundle and no seek is recorded as
            // pending.
            emitErrorEvent(resourceBundle.getString(SEEK_FAILED));
        } else {
            fromSeekPosition = position;
        }
    }

    private class SeamlessOnPauseListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "SeamlessOnPauseListener");
            // Only a playing video is paused, so repeated pauses emit no extra didPause.
            if (visualOnPlayer != null && playbackRate == PlaybackRate.PLAYING) {
                visualOnPlayer.Pause();
                playbackRate = PlaybackRate.STOPPED;
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("playheadPosition", visualOnPlayer.GetPos());
                eventEmitter.emit("didPause", props);
            }
        }
    }

    private class SeamlessOnCompletedListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            // Rewind and pause the finished video.
            if (visualOnPlayer != null && hasSurface) {
                visualOnPlayer.SetPos(0);
                visualOnPlayer.Pause();
            }
            // The switch happens only when a next source was prebuffered into a player. Otherwise
            // playback simply ends.
            if (nextVisualOnPlayer != null) {
                // The uuid lets the one-shot listener act only on the willChangeVideo event
                // emitted just below.
                final UUID uuid = UUID.randomUUID();
                eventEmitter.once("willChangeVideo", new EventListener() {
                    @Default
                    public void processEvent(Event event) {
                        if (event.properties.get("uuid").equals(uuid)) {
                            // The old player is destroyed first because switchToNextPlayer
                            // overwrites it without releasing it.
                            destroyPlayer();
                            // Registered before the switch, because switchToNextPlayer calls
                            // onPrepared, which emits didSetSource, and the listener then emits
                            // play.
                            eventEmitter.once("didSetSource", new EventListener() {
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
                properties.put("uuid", uuid);
                // Listeners see both videos before the switch happens in the handler above.
                eventEmitter.emit("willChangeVideo", properties);
            }
        }
    }

    private class OnOpenVideoListener implements EventListener {
        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnOpenVideoListener");
            // The video and source from the event become current before openVideo compares them
            // with the prebuffered source.
            currentVideo = (Video) event.properties.get("video");
            currentSource = (Source) event.properties.get("source");
            openVideo(currentVideo, currentSource);
        }
    }

    // Copies an asset into the app data directory, overwriting any file of the same name; a
    // missing directory is logged and I/O errors are printed.
    private static void copyFile(Context context, String input, String output) {
        try {
            //copy file to destination file
            final File dstFile = new File(getUserPath(context) + "/");
                          
            if(dstFile.exists()) {
                final File newDstFile = new File(dstFile, output);
                
                newDstFile.createNewFile();
                final AssetManager assetManager = context.getAssets();
                // Both streams are closed by try-with-resources, and the copy runs in 4096-byte
                // chunks until read returns -1.
                try (InputStream is = assetManager.open(input);
                     FileOutputStream fout = new FileOutputStream(newDstFile)) {
                    final byte[] buf = new byte[4096];
                    int bytesRead = 0;
                    while ((bytesRead = is.read(buf)) != -1) {
                        fout.write(buf, 0, bytesRead);
                    }
                    fout.flush();
                }
            }
            else {
                Log.e(TAG, "Directory does not exist: " + dstFile);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    Video getCurrentVideo() {
        return currentVideo;
    }

    Source getCurrentSource() {
        return currentSource;
    }

    /** {@inheritDoc} */
    public void shutdown() {
        // Releases the active and the prebuffered player and stops progress updates.
        destroyPlayer();
        destroyNextPlayer();
    }

    /**
     * Returns whether a seek is waiting to be reported as completed.
     */
    boolean hasPendingSeek() {
        // True between a successful seekTo and the next emitDidSeekToEvent.
        return fromSeekPosition != -1;
    }

    /**
     * Emits didSeekTo for the pending seek and clears it.
     */
    void emitDidSeekToEvent() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", currentVideo);
        properties.put("source", currentSource);
        // playheadPosition comes from the player now, while seekPosition and fromSeekPosition both
        // carry the requested position.
        properties.put("playheadPosition", visualOnPlayer.GetPos());
        properties.put("seekPosition", fromSeekPosition);
        properties.put("fromSeekPosition", fromSeekPosition);
        eventEmitter.emit("didSeekTo", properties);
        // Cleared after emitting, so each successful seek is reported once.
        fromSeekPosition = -1;
    }

   private class OnSetVolumeListener implements EventListener {

       @Default
       public void processEvent(Event event) {
           Log.v(TAG, "OnSetVolumeListener");

           // Both volume keys are required; an event missing either is logged and ignored.
           if (!event.properties.containsKey("leftVolume") ||
                !event.properties.containsKey("rightVolume")) {
               Log.e(TAG, "OnSetVolumeListener: must contain LEFT_VOLUME "
                       + "and RIGHT_VOLUME events.");
               return;
           }
           
           float leftVolume = (Float)event.properties.get("leftVolume");
           float rightVolume = (Float)event.properties.get("rightVolume");
           
           Log.v(TAG,"OnSetVolumeListener: leftVolume = " + leftVolume + " rightVolume = " + rightVolume);
           
           // Each channel must be within 0.0 to 1.0 inclusive, e.g. 1.2 rejects the whole event.
           if(leftVolume < 0 || leftVolume > 1 || rightVolume < 0 || rightVolume > 1) {
               Log.e(TAG,"OnSetVolumeListener error: volume values are incorrect (must be 0.0f-1.0f).");
               return;
           }
           
           if (visualOnPlayer != null) {
               // Without a player, valid volumes are dropped rather than stored.
               visualOnPlayer.SetVolume(leftVolume, rightVolume);
           }
       }
   }
   
    private class OnWillInterruptContentListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            Log.v(TAG, "OnWillInterruptContentListener");

            // Rendering is turned off and the player paused, with no didPause emitted.
            if (visualOnPlayer != null) {
                visualOnPlayer.SetParam(31, 0);
                visualOnPlayer.Pause();
                playbackRate = PlaybackRate.STOPPED;
            }
            if(renderView != null){
                // The view is hidden until willResumeContent makes it visible again.
                renderView.setVisibility(View.INVISIBLE);
            }
            eventEmitter.emit("didInterruptContent");
        }
    }

    private class OnWillResumeContentListener implements EventListener {

        @Default
        public void processEvent(Event event) {
            //if layout was changed so renderView set to INVISIBLE need to set back to VISIBLE
            if(renderView != null){
                // Makes visible the view hidden by the interrupt listener.
                renderView.setVisibility(View.VISIBLE);
            }
            // Re-enable video rendering.
            if (visualOnPlayer != null) {
                // Rendering resumes, but playback does not; a forwarded play event below restarts
                // it.
                visualOnPlayer.SetParam(31, 1);
            }

            // emit possible forwarded event
            Event originalEvent = (Event) event.properties.get("original");
            Log.v(TAG, "OnWillResumeContentListener: originalEvent = " + originalEvent);
            if (originalEvent != null) {
                // An event held back during the interruption is replayed with its original type
                // and properties before didResumeContent.
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }
            eventEmitter.emit("didResumeContent");
        }
    }
    
}
