/*
 * Finds the caption file of one text track in a parsed DASH manifest. It walks every period and
 * adaptation set in manifest order and skips sets that are not text. It returns the first base URL
 * of the first representation whose format id matches. Null arguments or no match give an empty
 * string, not null.
 */
package com.brightcove.player.dash;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.Representation;

/**
 * Reads caption details out of a DASH manifest.
 */
@OptIn(markerClass = UnstableApi.class)
public final class DashUtil {

    private DashUtil() {
    }

    /**
     * The base URL of the text representation whose format id is {@code formatId}, or "" when
     * there is none.
     */
    public static String getCaptionsURLFromDASHManifest(DashManifest manifest, String formatId) {
        if (manifest == null || formatId == null) {
            return "";
        }
        for (int i = 0; i < manifest.getPeriodCount(); i++) {
            Period period = manifest.getPeriod(i);
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.type != C.TRACK_TYPE_TEXT) {
                    continue;
                }
                for (Representation representation : adaptationSet.representations) {
                    // A representation with the matching id but no base URL is passed over, and
                    // the search continues in later sets and periods.
                    if (formatId.equals(representation.format.id) && !representation.baseUrls.isEmpty()) {
                        return representation.baseUrls.get(0).url;
                    }
                }
            }
        }
        return "";
    }
}
