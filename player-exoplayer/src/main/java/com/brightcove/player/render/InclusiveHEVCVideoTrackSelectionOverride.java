package com.brightcove.player.render;

import android.content.Context;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.util.UnstableApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps HEVC renditions in the adaptive set: the player adapts only between tracks of one codec
 * unless told otherwise, so for a video group that holds supported HEVC tracks the override
 * selects every supported track, H.264 and HEVC alike. Other groups are left to the player.
 */
@OptIn(markerClass = UnstableApi.class)
public final class InclusiveHEVCVideoTrackSelectionOverride {

    private InclusiveHEVCVideoTrackSelectionOverride() {
    }

    public static TrackSelectionOverrideCreator create(Context context) {
        return group -> {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                return null;
            }
            List<Integer> supported = new ArrayList<>();
            boolean hasHevc = false;
            // Only tracks the device reports as supported go into the override, and only those
            // count towards the HEVC check.
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    supported.add(i);
                    hasHevc |= MimeTypes.VIDEO_H265.equals(group.getTrackFormat(i).sampleMimeType);
                }
            }
            // One supported track needs no override. For example, a lone HEVC track gives null,
            // and so does a group with only H.264 tracks.
            return hasHevc && supported.size() > 1 ? new TrackSelectionOverride(group.getMediaTrackGroup(), supported) : null;
        };
    }
}
