/*
 * Answers two questions about loaded media: whether its tracks are audio-only, and which manifest
 * URL a given track format was loaded from. findRenditionUrl branches on the manifest's class,
 * searching the HLS multivariant playlist's renditions and variants or every DASH period's
 * adaptation sets, and each match is decided by sameFormat. Any other manifest, null included,
 * yields null.
 */
package com.brightcove.player.util;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;

import java.util.List;

/**
 * Reads facts about the loaded media out of its tracks and manifest.
 */
@OptIn(markerClass = UnstableApi.class)
public final class MediaSourceUtil {

    private MediaSourceUtil() {
    }

    /**
     * True when the tracks hold audio and no video.
     */
    public static boolean isAudioOnly(Tracks tracks) {
        // A Tracks with no groups gives false, as it holds no audio.
        return tracks.containsType(C.TRACK_TYPE_AUDIO) && !tracks.containsType(C.TRACK_TYPE_VIDEO);
    }

    /**
     * The URL of the HLS variant or rendition, or of the DASH representation, that the format
     * belongs to; null when the manifest does not tell.
     */
    @Nullable
    public static String findRenditionUrl(@Nullable Object manifest, int trackType, Format format) {
        if (manifest instanceof HlsManifest) {
            HlsMultivariantPlaylist playlist = ((HlsManifest) manifest).multivariantPlaylist;
            if (trackType == C.TRACK_TYPE_AUDIO) {
                // Audio falls through to the variants when no rendition matches, so audio muxed
                // into a variant resolves to the variant's URL; text returns at once with no
                // fallback, and video and other types go straight to the variants.
                String url = findRendition(playlist.audios, format);
                if (url != null) {
                    return url;
                }
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                return findRendition(playlist.subtitles, format);
            }
            for (HlsMultivariantPlaylist.Variant variant : playlist.variants) {
                if (sameFormat(variant.format, format)) {
                    return variant.url.toString();
                }
            }
        } else if (manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifest;
            // Periods and adaptation sets are searched in order and the first matching
            // representation wins; one with no base URL is skipped and the search goes on.
            for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
                for (AdaptationSet adaptationSet : dashManifest.getPeriod(i).adaptationSets) {
                    if (adaptationSet.type != trackType) {
                        continue;
                    }
                    for (Representation representation : adaptationSet.representations) {
                        if (sameFormat(representation.format, format) && !representation.baseUrls.isEmpty()) {
                            // Only the first base URL is returned.
                            return representation.baseUrls.get(0).url;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private static String findRendition(List<HlsMultivariantPlaylist.Rendition> renditions, Format format) {
        for (HlsMultivariantPlaylist.Rendition rendition : renditions) {
            Uri url = rendition.url;
            // Renditions with no URL of their own are skipped.
            if (url != null && sameFormat(rendition.format, format)) {
                return url.toString();
            }
        }
        return null;
    }

    /**
     * Same id when both have one, else the same bitrate and picture size.
     */
    private static boolean sameFormat(Format manifestFormat, Format format) {
        // Ids are compared only when both formats have one; otherwise bitrate and size must agree.
        // Audio formats usually leave width and height unset (Format.NO_VALUE, -1) on both sides,
        // so bitrate alone then decides.
        if (manifestFormat.id != null && format.id != null) {
            return manifestFormat.id.equals(format.id);
        }
        return manifestFormat.bitrate == format.bitrate
                && manifestFormat.width == format.width
                && manifestFormat.height == format.height;
    }
}
