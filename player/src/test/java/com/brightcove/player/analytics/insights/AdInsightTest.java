/*
 * Checks how AdInsight.Builder values turn into the string map from toMap, and when build returns
 * null.
 */
package com.brightcove.player.analytics.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdInsightTest {

    @Test
    public void toMapHoldsTheSetValuesAndLeavesOutNullsAndEmptyStrings() {
        AdInsight insight = new AdInsight.Builder()
                .setEventName(AdInsight.Events.AD_BEGIN)
                .setAdsPodIndex(AdInsight.PREROLL_POD_INDEX)
                .setAdPodType(AdInsight.AdPodType.PRE)
                .setAdsPodRequestMode(AdInsight.AdsPodRequestMode.ON_LOAD)
                .setAdsAdWrapperSystems(new String[]{"a", "b"})
                .setAdsAdAudibleDuration(3.7)
                .setAdsAdSkipped(false)
                .setAdsAdTitle("")
                .setAdsAdSystem(null)
                .build();
        // Expected text forms: the pre-roll index becomes "0", the enums become lower-case codes,
        // the wrapper array a comma-joined list, 3.7 becomes "3.0" and false becomes "0"; the
        // empty title, the null system and the event name have no key.
        Map<String, String> expected = new HashMap<>();
        expected.put("ads_pod_index", "0");
        expected.put("ads_pod_type", "pre");
        expected.put("ads_pod_request_mode", "onload");
        expected.put("ads_ad_wrapper_systems", "a,b");
        expected.put("ads_ad_audible_duration", "3.0");
        expected.put("ads_ad_skipped", "0");
        assertEquals(expected, insight.toMap());
        // Without an event name, build returns null.
        assertNull(new AdInsight.Builder().setAdsPodIndex(1).build());
        // A null audible duration stays null instead of turning into 0.
        assertNull(new AdInsight.Builder().setEventName(AdInsight.Events.AD_BEGIN)
                .setAdsAdAudibleDuration(null).build().getAdsAdAudibleDuration());
    }
}
