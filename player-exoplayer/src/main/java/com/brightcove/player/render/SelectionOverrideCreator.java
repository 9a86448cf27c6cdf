package com.brightcove.player.render;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/**
 * Chooses a selection override for a renderer's track groups.
 *
 * @deprecated Use {@link TrackSelectionOverrideCreator}.
 */
@Deprecated
public interface SelectionOverrideCreator {

    /**
     * @return the override, or null to leave the renderer to the player
     */
    @Nullable
    DefaultTrackSelector.SelectionOverride create(TrackGroupArray trackGroups);
}
