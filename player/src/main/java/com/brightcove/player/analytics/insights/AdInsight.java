/*
 * Holds one ad-analytics event as a set of optional values and turns it into a string-keyed map
 * for reporting. Callers fill a Builder through chained setters, and build() passes every value to
 * the private constructor. If no event name was set, build() logs an error and returns null
 * instead. toMap() then reads each field through its getter and adds an entry only when the value
 * is present: numbers and enums when non-null, strings when non-empty, the wrapper-system array
 * when it has elements, and the two flags as "1" or "0". Keys come from Fields, enum entries
 * supply lowercase string values, and the finished map is debug-logged under the event name.
 */
package com.brightcove.player.analytics.insights;

import android.text.TextUtils;
import android.util.Log;

import com.brightcove.player.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is final and is assigned once, by the private constructor, which in this file is
 * called only from Builder.build(). An instance therefore never changes after it is built, apart
 * from the contents of the wrapper-system array, which is kept by reference.
 */
public class AdInsight {

    /**
     * Log tag shared by toMap's debug line and build's error line.
     */
    public static final String TAG = AdInsight.class.getSimpleName();

    /**
     * Fixed pod-index values. toMap writes any index with String.valueOf, so a postroll index of
     * -1 appears in the map as the string "-1".
     */
    public static final int PREROLL_POD_INDEX = 0;
    public static final int POSTROLL_POD_INDEX = -1;

    public static final int AD_VIEWABLE_SECONDS_RULE = 2;

    /**
     * Never null in a built instance, because build() refuses a null name. toMap does not add it
     * to the map; it appears only in the log line.
     */
    private final String eventName;

    private final Integer adsPodIndex;
    private final Integer adsAdIndex;

    private final String adsAdDealId;
    /**
     * toMap treats an empty array like null and leaves the key out. Otherwise it hands the
     * elements to StringUtil.join with "," as the separator.
     */
    private final String[] adsAdWrapperSystems;
    private final String adsAdSystem;
    private final Long adsAdSkipTimeOffset;
    private final Long adsAdStartMs;
    private final String adsAdAdvertiser;
    private final String adsAdContentType;
    private final String adsAdIsci;
    private final String adsAdCreativeId;
    private final Double adsAdDuration;
    private final String adsAdTitle;
    private final String adsAdMediaUrlDomain;

    private final Integer adsPodAdCount;
    private final Double adsPodDuration;
    private final String adsPodHost;

    /**
     * Both enum fields are reported through their value string rather than name(), so MID is
     * written as "mid" and ON_CUE as "oncue".
     */
    private final AdPodType adPodType;
    private final Long adsPodRequestMs;
    private final AdsPodRequestMode adsPodRequestMode;
    private final Long adsPodTimeOffset;

    /**
     * These boxed types let null mean "not set". toMap omits a null entry entirely, whereas 0.0 or
     * false is still reported.
     */
    private final Double adsAdAudibleDuration;
    private final Double adsAdPlayDuration;
    /**
     * The two Boolean flags are kept as objects so that an explicit false can be told apart from
     * unset. The is-getters below turn them into "1", "0" or null.
     */
    private final Boolean adsAdSkipped;
    private final Boolean adsAdInteraction;

    public String getEventName() {
        return eventName;
    }

    public Integer getAdsPodIndex() {
        return adsPodIndex;
    }

    public Integer getAdsAdIndex() {
        return adsAdIndex;
    }

    public String getAdsAdDealId() {
        return adsAdDealId;
    }

    public String[] getAdsAdWrapperSystems() {
        return adsAdWrapperSystems;
    }

    public String getAdsAdSystem() {
        return adsAdSystem;
    }

    public Long getAdsAdSkipTimeOffset() {
        return adsAdSkipTimeOffset;
    }

    public Long getAdsAdStartMs() {
        return adsAdStartMs;
    }

    public String getAdsAdAdvertiser() {
        return adsAdAdvertiser;
    }

    public String getAdsAdContentType() {
        return adsAdContentType;
    }

    public String getAdsAdIsci() {
        return adsAdIsci;
    }

    public String getAdsAdCreativeId() {
        return adsAdCreativeId;
    }

    public Double getAdsAdDuration() {
        return adsAdDuration;
    }

    public String getAdsAdTitle() {
        return adsAdTitle;
    }

    public String getAdsAdMediaUrlDomain() {
        return adsAdMediaUrlDomain;
    }

    public Integer getAdsPodAdCount() {
        return adsPodAdCount;
    }

    public Double getAdsPodDuration() {
        return adsPodDuration;
    }

    public String getAdsPodHost() {
        return adsPodHost;
    }

    public AdPodType getAdPodType() {
        return adPodType;
    }

    public Long getAdsPodRequestMs() {
        return adsPodRequestMs;
    }

    public AdsPodRequestMode getAdsPodRequestMode() {
        return adsPodRequestMode;
    }

    public Long getAdsPodTimeOffset() {
        return adsPodTimeOffset;
    }

    public Double getAdsAdAudibleDuration() {
        return adsAdAudibleDuration;
    }

    public Double getAdsAdPlayDuration() {
        return adsAdPlayDuration;
    }

    /**
     * Returns a String, not a boolean: "1" for true, "0" for false, and null when the flag was
     * never set. This lets toMap skip an unset flag but still report an explicit false as "0".
     */
    public String isAdsAdSkipped() {
        if (adsAdSkipped != null) {
            return adsAdSkipped ? "1" : "0";
        }
        return null;
    }

    /**
     * Same three-way mapping as isAdsAdSkipped, applied to the interaction flag.
     */
    public String isAdsAdInteraction() {
        if (adsAdInteraction != null) {
            return adsAdInteraction ? "1" : "0";
        }
        return null;
    }

    /**
     * Stores each argument unchanged. The only renamed parameter is type, which becomes adPodType.
     */
    private AdInsight(String eventName,
                      Integer adsPodIndex,
                      Integer adsAdIndex,
                      String adsAdDealId,
                      String[] adsAdWrapperSystems,
                      String adsAdSystem,
                      Long adsAdSkipTimeOffset,
                      Long adsAdStartMs,
                      String adsAdAdvertiser,
                      String adsAdContentType,
                      String adsAdIsci,
                      String adsAdCreativeId,
                      Double adsAdDuration,
                      String adsAdTitle,
                      String adsAdMediaUrlDomain,
                      Integer adsPodAdCount,
                      Double adsPodDuration,
                      String adsPodHost,
                      AdPodType type,
                      Long adsPodRequestMs,
                      AdsPodRequestMode adsPodRequestMode,
                      Long adsPodTimeOffset,
                      Double adsAdAudibleDuration,
                      Double adsAdPlayDuration,
                      Boolean adsAdSkipped,
                      Boolean adsAdInteraction) {

        this.eventName = eventName;
        this.adsPodIndex = adsPodIndex;
        this.adsAdIndex = adsAdIndex;
        this.adsAdDealId = adsAdDealId;
        this.adsAdWrapperSystems = adsAdWrapperSystems;
        this.adsAdSystem = adsAdSystem;
        this.adsAdSkipTimeOffset = adsAdSkipTimeOffset;
        this.adsAdStartMs = adsAdStartMs;
        this.adsAdAdvertiser = adsAdAdvertiser;
        this.adsAdContentType = adsAdContentType;
        this.adsAdIsci = adsAdIsci;
        this.adsAdCreativeId = adsAdCreativeId;
        this.adsAdDuration = adsAdDuration;
        this.adsAdTitle = adsAdTitle;
        this.adsAdMediaUrlDomain = adsAdMediaUrlDomain;
        this.adsPodAdCount = adsPodAdCount;
        this.adsPodDuration = adsPodDuration;
        this.adsPodHost = adsPodHost;
        this.adPodType = type;
        this.adsPodRequestMs = adsPodRequestMs;
        this.adsPodRequestMode = adsPodRequestMode;
        this.adsPodTimeOffset = adsPodTimeOffset;
        this.adsAdAudibleDuration = adsAdAudibleDuration;
        this.adsAdPlayDuration = adsAdPlayDuration;
        this.adsAdSkipped = adsAdSkipped;
        this.adsAdInteraction = adsAdInteraction;

    }

    /**
     * Builds a new HashMap on every call, so callers may change the result freely, and its
     * iteration order is not defined. Numeric values keep Java's default text form: a pod duration
     * of 30.0 becomes "30.0", and a request time of 1500L becomes "1500". A built instance with
     * only an event name yields an empty map.
     */
    public Map<String, String> toMap() {
        Map<String, String> retMap = new HashMap<>();

        if (getAdsPodIndex() != null) {
            retMap.put(Fields.ADS_POD_INDEX, String.valueOf(getAdsPodIndex()));
        }
        if (getAdsPodAdCount() != null) {
            retMap.put(Fields.ADS_POD_AD_COUNT, String.valueOf(getAdsPodAdCount()));
        }
        if (getAdsPodDuration() != null) {
            retMap.put(Fields.ADS_POD_DURATION, String.valueOf(getAdsPodDuration()));
        }
        // String fields go through TextUtils.isEmpty, so both null and "" are left out. Numeric
        // fields are checked only for null, so a zero such as an ad index of 0 is still written.
        if (!TextUtils.isEmpty(getAdsPodHost())) {
            retMap.put(Fields.ADS_POD_HOST, getAdsPodHost());
        }
        if (getAdPodType() != null) {
            // Writes the enum's value string, e.g. AdPodType.PRE becomes "pre".
            retMap.put(Fields.ADS_POD_TYPE, getAdPodType().value);
        }
        if (getAdsPodRequestMs() != null) {
            retMap.put(Fields.ADS_POD_REQUEST_MS, String.valueOf(getAdsPodRequestMs()));
        }
        if (getAdsPodRequestMode() != null) {
            retMap.put(Fields.ADS_POD_REQUEST_MODE, getAdsPodRequestMode().value);
        }
        if (getAdsPodTimeOffset() != null) {
            retMap.put(Fields.ADS_POD_TIME_OFFSET, String.valueOf(getAdsPodTimeOffset()));
        }
        if (getAdsAdIndex() != null) {
            retMap.put(Fields.ADS_AD_INDEX, String.valueOf(getAdsAdIndex()));
        }
        if (getAdsAdStartMs() != null) {
            retMap.put(Fields.ADS_AD_START_MS, String.valueOf(getAdsAdStartMs()));
        }
        if (!TextUtils.isEmpty(getAdsAdCreativeId())) {
            retMap.put(Fields.ADS_AD_CREATIVE_ID, getAdsAdCreativeId());
        }
        if (!TextUtils.isEmpty(getAdsAdTitle())) {
            retMap.put(Fields.ADS_AD_TITLE, getAdsAdTitle());
        }
        if (!TextUtils.isEmpty(getAdsAdMediaUrlDomain())) {
            retMap.put(Fields.ADS_AD_MEDIA_URL_DOMAIN, getAdsAdMediaUrlDomain());
        }
        if (getAdsAdAudibleDuration() != null) {
            retMap.put(Fields.ADS_AD_AUDIBLE_DURATION, String.valueOf(getAdsAdAudibleDuration()));
        }
        if (getAdsAdPlayDuration() != null) {
            retMap.put(Fields.ADS_AD_PLAY_DURATION, String.valueOf(getAdsAdPlayDuration()));
        }
        // The getter is called twice, but both calls read the same final field, so the check and
        // the stored value always agree.
        if (isAdsAdSkipped() != null) {
            retMap.put(Fields.ADS_AD_SKIPPED, isAdsAdSkipped());
        }
        if (isAdsAdInteraction() != null) {
            retMap.put(Fields.ADS_AD_INTERACTION, isAdsAdInteraction());
        }
        if (!TextUtils.isEmpty(getAdsAdDealId())) {
            retMap.put(Fields.ADS_AD_DEAL_ID, getAdsAdDealId());
        }
        // The length check means the join is reached only with at least one element. An array of
        // {"a", "b"} is passed to the join together with ",".
        if (getAdsAdWrapperSystems() != null && getAdsAdWrapperSystems().length > 0) {
            retMap.put(Fields.ADS_AD_WRAPPER_SYSTEMS,
                    StringUtil.join(getAdsAdWrapperSystems(), ","));
        }
        if (!TextUtils.isEmpty(getAdsAdSystem())) {
            retMap.put(Fields.ADS_AD_SYSTEM, getAdsAdSystem());
        }
        if (getAdsAdSkipTimeOffset() != null) {
            retMap.put(Fields.ADS_AD_SKIP_TIME_OFFSET,
                    String.valueOf(getAdsAdSkipTimeOffset()));
        }
        if (!TextUtils.isEmpty(getAdsAdAdvertiser())) {
            retMap.put(Fields.ADS_AD_ADVERTISER, getAdsAdAdvertiser());
        }
        if (!TextUtils.isEmpty(getAdsAdContentType())) {
            retMap.put(Fields.ADS_AD_CONTENT_TYPE, getAdsAdContentType());
        }
        if (!TextUtils.isEmpty(getAdsAdIsci())) {
            retMap.put(Fields.ADS_AD_ISCI, getAdsAdIsci());
        }
        if (getAdsAdDuration() != null) {
            retMap.put(Fields.ADS_AD_DURATION,
                    String.valueOf(getAdsAdDuration()));
        }

        // Logs the event name followed by the map's toString, which lists only the keys that were
        // added.
        Log.d(TAG, getEventName() + " - " + retMap);

        return retMap;
    }

    /**
     * Event-name strings that a caller can pass to Builder.setEventName. build() checks only that
     * the name is non-null, not that it is one of these.
     */
    public static class Events {
        public static final String AD_MODE_BEGIN = "ad_mode_begin";
        public static final String AD_MODE_COMPLETE = "ad_mode_complete";

        public static final String AD_ERROR = "ad_error";

        public static final String AD_BEGIN = "ad_begin";
        public static final String AD_VIEWABLE_IMPRESSION = "ad_viewable_impression";
        public static final String AD_COMPLETE = "ad_complete";
        public static final String VIDEO_RESUMED = "video_resumed";
    }

    /**
     * Map keys used by toMap. Each of these 25 constants is written for exactly one field, so
     * adding a field needs both a key here and a matching block in toMap.
     */
    public static class Fields {
        public static final String ADS_POD_INDEX = "ads_pod_index";

        public static final String ADS_POD_AD_COUNT = "ads_pod_ad_count";
        public static final String ADS_POD_DURATION = "ads_pod_duration";
        public static final String ADS_POD_HOST = "ads_pod_host";
        public static final String ADS_POD_TYPE = "ads_pod_type";
        public static final String ADS_POD_REQUEST_MS = "ads_pod_request_ms";
        public static final String ADS_POD_REQUEST_MODE = "ads_pod_request_mode";
        public static final String ADS_POD_TIME_OFFSET = "ads_pod_time_offset";

        public static final String ADS_AD_INDEX = "ads_ad_index";
        public static final String ADS_AD_START_MS = "ads_ad_start_ms";
        public static final String ADS_AD_CREATIVE_ID = "ads_ad_creative_id";
        public static final String ADS_AD_TITLE = "ads_ad_title";
        public static final String ADS_AD_MEDIA_URL_DOMAIN = "ads_ad_media_url_domain";

        public static final String ADS_AD_AUDIBLE_DURATION = "ads_ad_audible_duration";
        public static final String ADS_AD_PLAY_DURATION = "ads_ad_play_duration";
        public static final String ADS_AD_SKIPPED = "ads_ad_skipped";
        public static final String ADS_AD_INTERACTION = "ads_ad_interaction";

        public static final String ADS_AD_DEAL_ID = "ads_ad_deal_id";
        public static final String ADS_AD_WRAPPER_SYSTEMS = "ads_ad_wrapper_systems";
        public static final String ADS_AD_SYSTEM = "ads_ad_system";
        public static final String ADS_AD_SKIP_TIME_OFFSET = "ads_ad_skip_time_offset";
        public static final String ADS_AD_ADVERTISER = "ads_ad_advertiser";
        public static final String ADS_AD_CONTENT_TYPE = "ads_ad_content_type";
        public static final String ADS_AD_ISCI = "ads_ad_isci";
        public static final String ADS_AD_DURATION = "ads_ad_duration";

    }

    /**
     * The value string, not the constant name, is what reaches the map under ADS_POD_TYPE.
     */
    public enum AdPodType {
        PRE("pre"),
        MID("mid"),
        POST("post");

        /**
         * Lowercase form of the pod type that toMap writes.
         */
        public final String value;

        AdPodType(String value) {
            this.value = value;
        }
    }

    /**
     * Reported through value under ADS_POD_REQUEST_MODE. Note that the underscores are dropped,
     * e.g. ON_LOAD becomes "onload".
     */
    public enum AdsPodRequestMode {
        ON_LOAD("onload"),
        ON_PLAY("onplay"),
        ON_DEMAND("ondemand"),
        ON_CUE("oncue");

        public final String value;

        AdsPodRequestMode(String value) {
            this.value = value;
        }
    }

    /**
     * Every builder field starts as null, which toMap treats as "leave out". Each setter
     * overwrites its field and returns this for chaining, so the last call wins, and passing null
     * clears a value that was set earlier. build() does not reset the builder, so calling it again
     * yields another instance with the same current values.
     */
    public static class Builder {

        private String eventName = null;

        private Integer adsPodIndex = null;
        private Integer adsAdIndex = null;
        private String adsAdDealId = null;
        private String[] adsAdWrapperSystems = null;
        private String adsAdSystem = null;
        private Long adsAdSkipTimeOffset = null;
        private Long adsAdStartMs = null;
        private String adsAdAdvertiser = null;
        private String adsAdContentType = null;
        private String adsAdIsci = null;
        private String adsAdCreativeId = null;
        private Double adsAdDuration = null;
        private String adsAdTitle = null;
        private String adsAdMediaUrlDomain = null;
        private Integer adsPodAdCount = null;
        private Double adsPodDuration = null;
        private String adsPodHost = null;
        private AdPodType adPodType = null;
        private Long adsPodRequestMs = null;
        private AdsPodRequestMode adsPodRequestMode = null;
        private Long adsPodTimeOffset = null;
        private Double adsAdAudibleDuration = null;
        private Double adsAdPlayDuration = null;
        private Boolean adsAdSkipped = null;
        private Boolean adsAdInteraction = null;

        /**
         * The one value build() requires. Leaving it null makes build() return null.
         */
        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setAdsPodIndex(Integer adsPodIndex) {
            this.adsPodIndex = adsPodIndex;
            return this;
        }

        public Builder setAdsAdIndex(Integer adsAdIndex) {
            this.adsAdIndex = adsAdIndex;
            return this;
        }

        public Builder setAdsAdDealId(String adsAdDealId) {
            this.adsAdDealId = adsAdDealId;
            return this;
        }

        /**
         * The array is stored as given, so changing it after this call also changes what a built
         * instance reports.
         */
        public Builder setAdsAdWrapperSystems(String[] adsAdWrapperSystems) {
            this.adsAdWrapperSystems = adsAdWrapperSystems;
            return this;
        }

        public Builder setAdsAdSystem(String adsAdSystem) {
            this.adsAdSystem = adsAdSystem;
            return this;
        }

        /**
         * Stored as given. toMap writes it as a whole number, e.g. 5000L becomes "5000".
         */
        public Builder setAdsAdSkipTimeOffset(Long adsAdSkipTimeOffset) {
            this.adsAdSkipTimeOffset = adsAdSkipTimeOffset;
            return this;
        }

        public Builder setAdsAdStartMs(Long adsAdStartMs) {
            this.adsAdStartMs = adsAdStartMs;
            return this;
        }

        public Builder setAdsAdAdvertiser(String adsAdAdvertiser) {
            this.adsAdAdvertiser = adsAdAdvertiser;
            return this;
        }

        public Builder setAdsAdContentType(String adsAdContentType) {
            this.adsAdContentType = adsAdContentType;
            return this;
        }

        public Builder setAdsAdIsci(String adsAdIsci) {
            this.adsAdIsci = adsAdIsci;
            return this;
        }

        public Builder setAdsAdCreativeId(String adsAdCreativeId) {
            this.adsAdCreativeId = adsAdCreativeId;
            return this;
        }

        public Builder setAdsAdDuration(Double adsAdDuration) {
            this.adsAdDuration = adsAdDuration;
            return this;
        }

        public Builder setAdsAdTitle(String adsAdTitle) {
            this.adsAdTitle = adsAdTitle;
            return this;
        }

        public Builder setAdsAdMediaUrlDomain(String adsAdMediaUrlDomain) {
            this.adsAdMediaUrlDomain = adsAdMediaUrlDomain;
            return this;
        }

        public Builder setAdsPodAdCount(Integer adsPodAdCount) {
            this.adsPodAdCount = adsPodAdCount;
            return this;
        }

        public Builder setAdsPodDuration(Double adsPodDuration) {
            this.adsPodDuration = adsPodDuration;
            return this;
        }

        public Builder setAdsPodHost(String adsPodHost) {
            this.adsPodHost = adsPodHost;
            return this;
        }

        public Builder setAdPodType(AdPodType type) {
            this.adPodType = type;
            return this;
        }

        public Builder setAdsPodRequestMs(Long adsPodRequestMs) {
            this.adsPodRequestMs = adsPodRequestMs;
            return this;
        }

        public Builder setAdsPodRequestMode(AdsPodRequestMode adsPodRequestMode) {
            this.adsPodRequestMode = adsPodRequestMode;
            return this;
        }

        public Builder setAdsPodTimeOffset(Long adsPodTimeOffset) {
            this.adsPodTimeOffset = adsPodTimeOffset;
            return this;
        }

        /**
         * This is the only setter that changes its input before storing it. toMap then reports the
         * floored value, e.g. "3.0".
         */
        public Builder setAdsAdAudibleDuration(Double adsAdAudibleDuration) {
            // Rounds down to whole units, so 3.7 is stored as 3.0 and -0.5 as -1.0; null clears the field.
            this.adsAdAudibleDuration = adsAdAudibleDuration == null ? null : Math.floor(adsAdAudibleDuration);
            return this;
        }

        /**
         * Unlike the audible duration, this value is stored without rounding, so 3.7 stays 3.7 and
         * is reported as "3.7".
         */
        public Builder setAdsAdPlayDuration(Double adsAdPlayDuration) {
            this.adsAdPlayDuration = adsAdPlayDuration;
            return this;
        }

        /**
         * null, true and false all have distinct results in toMap: no entry, "1" and "0".
         */
        public Builder setAdsAdSkipped(Boolean adsAdSkipped) {
            this.adsAdSkipped = adsAdSkipped;
            return this;
        }

        public Builder setAdsAdInteraction(Boolean adsAdInteraction) {
            this.adsAdInteraction = adsAdInteraction;
            return this;
        }

        /**
         * Only the event name is validated. All other values may be null and are simply left out
         * of the map later, so callers must handle a null return.
         */
        public AdInsight build() {
            // Only null is rejected here. An empty event name still passes and produces an
            // instance.
            if (this.eventName == null) {
                Log.e(TAG, "eventName is required");
                return null;
            }

            return new AdInsight(eventName,
                    adsPodIndex,
                    adsAdIndex,
                    adsAdDealId,
                    adsAdWrapperSystems,
                    adsAdSystem,
                    adsAdSkipTimeOffset,
                    adsAdStartMs,
                    adsAdAdvertiser,
                    adsAdContentType,
                    adsAdIsci,
                    adsAdCreativeId,
                    adsAdDuration,
                    adsAdTitle,
                    adsAdMediaUrlDomain,
                    adsPodAdCount,
                    adsPodDuration,
                    adsPodHost,
                    adPodType,
                    adsPodRequestMs,
                    adsPodRequestMode,
                    adsPodTimeOffset,
                    adsAdAudibleDuration,
                    adsAdPlayDuration,
                    adsAdSkipped,
                    adsAdInteraction);
        }

    }

}
