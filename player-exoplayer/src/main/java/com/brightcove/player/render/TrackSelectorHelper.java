/*
 * Turns caption, audio, bitrate and override requests into parameter changes on one
 * DefaultTrackSelector, using the player's renderer list to find renderer indices. The caption,
 * audio and per-group override methods read only the snapshot of track groups given to
 * updateTracksGroupInfos, so they find nothing before the first call and see stale groups until it
 * is called again. Each change reads the selector's current parameters with buildUponParameters
 * and writes them back, so earlier settings stay in place. Audio groups are named and matched by
 * their position among audio groups, so the name map and selectAudio agree only while they read
 * the same snapshot.
 */
package com.brightcove.player.render;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.store.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the playback's track choices (audio track names, caption formats, peak bitrate,
 * overrides) into track selector parameters for one player.
 */
@OptIn(markerClass = UnstableApi.class)
public class TrackSelectorHelper {

    private final ExoPlayer exoPlayer;
    private final DefaultTrackSelector trackSelector;
    /**
     * Starts empty, so every lookup made before the first snapshot finds no group instead of
     * failing.
     */
    private List<Tracks.Group> groups = new ArrayList<>();

    public TrackSelectorHelper(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector) {
        this.exoPlayer = exoPlayer;
        this.trackSelector = trackSelector;
    }

    /**
     * Offline copies list their downloaded tracks like any other media, so the store adds nothing here.
     */
    public TrackSelectorHelper(ExoPlayer exoPlayer, DefaultTrackSelector trackSelector, MediaStore mediaStore) {
        this(exoPlayer, trackSelector);
    }

    /**
     * Takes the player's current track groups.
     */
    public void updateTracksGroupInfos(List<Tracks.Group> groups) {
        // Copied, so later changes to the caller's list do not alter the snapshot.
        this.groups = new ArrayList<>(groups);
    }

    /**
     * The index of the first renderer of the type, or -1.
     */
    public int getRendererIndex(int trackType) {
        // Renderers are scanned in order, so with two renderers of one type the lower index wins,
        // and applySelectionOverride touches only that one.
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == trackType) {
                return i;
            }
        }
        return -1;
    }

    public void enableTrack(int trackType) {
        setRenderersDisabled(trackType, false);
    }

    public void disableTrack(int trackType) {
        setRenderersDisabled(trackType, true);
    }

    /**
     * Unlike getRendererIndex, flags every renderer of the type, all in one parameter build and
     * one setParameters call.
     */
    private void setRenderersDisabled(int trackType, boolean disabled) {
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == trackType) {
                builder.setRendererDisabled(i, disabled);
            }
        }
        trackSelector.setParameters(builder.build());
    }

    /**
     * Selects the text track of the caption's language; failing that, one of its MIME type.
     */
    public void selectCaption(BrightcoveCaptionFormat captionFormat) {
        // Only each group's first track format is compared. A language match ends the search at
        // once; a MIME match is kept only for the first such group and loses to any later language
        // match. Example: groups [fr/vtt, en/ttml] and a caption en/vtt: the fr group is held for
        // its MIME type, then the en group matches by language and is chosen.
        Tracks.Group match = null;
        for (Tracks.Group group : groupsOfType(C.TRACK_TYPE_TEXT)) {
            Format format = group.getTrackFormat(0);
            if (captionFormat.language().equalsIgnoreCase(languageOf(format))) {
                match = group;
                break;
            }
            if (match == null && captionFormat.type() != null && captionFormat.type().equals(format.sampleMimeType)) {
                match = group;
            }
        }
        // With no match the selector's parameters stay as they were.
        if (match != null) {
            select(match);
        }
    }

    /**
     * Selects the audio group with the given name (a value of {@link #getAudioTracksIndexMap}).
     */
    public void selectAudio(String trackName) {
        List<Tracks.Group> audioGroups = groupsOfType(C.TRACK_TYPE_AUDIO);
        // i counts only audio groups, the same numbering getAudioTracksIndexMap gives nameOf, so
        // names from the map resolve here; with duplicate names the first group wins, and an
        // unknown name changes nothing.
        for (int i = 0; i < audioGroups.size(); i++) {
            if (trackName.equals(nameOf(audioGroups.get(i), i))) {
                select(audioGroups.get(i));
                return;
            }
        }
    }

    /**
     * The names of the audio groups by their index among the audio groups: the label, else the
     * language, else "Audio n". Names are the same for every delivery type, streamed or local.
     */
    public Map<Integer, String> getAudioTracksIndexMap(Context context, DeliveryType deliveryType, boolean isLocal) {
        // Insertion order keeps the keys as 0, 1, 2... Example: groups labelled "English",
        // unlabelled with language "es", and with neither give {0: "English", 1: "es", 2: "Audio
        // 3"}.
        Map<Integer, String> tracks = new LinkedHashMap<>();
        List<Tracks.Group> audioGroups = groupsOfType(C.TRACK_TYPE_AUDIO);
        for (int i = 0; i < audioGroups.size(); i++) {
            tracks.put(i, nameOf(audioGroups.get(i), i));
        }
        return tracks;
    }

    /**
     * The name of the selected audio group, or null.
     */
    @Nullable
    public String getSelectedAudioLanguage() {
        List<Tracks.Group> audioGroups = groupsOfType(C.TRACK_TYPE_AUDIO);
        // Returns the name of the first selected group, which is its label when it has one, not
        // necessarily a language code.
        for (int i = 0; i < audioGroups.size(); i++) {
            if (audioGroups.get(i).isSelected()) {
                return nameOf(audioGroups.get(i), i);
            }
        }
        return null;
    }

    public void applySelectionOverride(int trackType, SelectionOverrideCreator creator) {
        // Works from the selector's mapped track info for its last selection, not from the
        // snapshot; before any selection, or with no renderer of the type, it returns without
        // change, and only the first renderer of the type is overridden.
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = getRendererIndex(trackType);
        if (info == null || rendererIndex < 0) {
            return;
        }
        TrackGroupArray trackGroups = info.getTrackGroups(rendererIndex);
        DefaultTrackSelector.SelectionOverride override = creator.create(trackGroups);
        if (override != null) {
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setSelectionOverride(rendererIndex, trackGroups, override));
        }
    }

    public void applyTrackSelectionOverrides(int trackType, TrackSelectionOverrideCreator creator) {
        // Each group is offered to the creator on its own, and each non-null override is written
        // with its own setParameters call; addOverride replaces any earlier override for the same
        // media track group.
        for (Tracks.Group group : groupsOfType(trackType)) {
            TrackSelectionOverride override = creator.create(group);
            if (override != null) {
                trackSelector.setParameters(trackSelector.buildUponParameters().addOverride(override));
            }
        }
    }

    public void setPeakBitrate(int peakBitrate) {
        // Caps which video tracks the selector may choose, in bits per second.
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(peakBitrate));
    }

    /**
     * Allows every track of the group, so adaptation inside it still works; setOverrideForType
     * drops other overrides of the same track type, so choosing one audio group undoes an earlier
     * audio choice.
     */
    private void select(Tracks.Group group) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < group.length; i++) {
            indices.add(i);
        }
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), indices)));
    }

    private List<Tracks.Group> groupsOfType(int trackType) {
        List<Tracks.Group> result = new ArrayList<>();
        for (Tracks.Group group : groups) {
            // Empty groups are skipped, so callers may always read getTrackFormat(0).
            if (group.getType() == trackType && group.length > 0) {
                result.add(group);
            }
        }
        return result;
    }

    private static String nameOf(Tracks.Group group, int index) {
        Format format = group.getTrackFormat(0);
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        }
        String language = languageOf(format);
        // index is zero-based while the fallback name is one-based: index 1 with no label or
        // language gives "Audio 2".
        return language.isEmpty() ? "Audio " + (index + 1) : language;
    }

    private static String languageOf(Format format) {
        // Null, empty and undetermined languages all become the same empty value, so callers treat
        // them alike.
        return TextUtils.isEmpty(format.language) || C.LANGUAGE_UNDETERMINED.equals(format.language) ? "" : format.language;
    }
}
