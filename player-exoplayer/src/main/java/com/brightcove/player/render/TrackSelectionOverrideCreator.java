package com.brightcove.player.render;

import androidx.annotation.Nullable;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

/**
 * Chooses which tracks of a track group the player may select.
 */
public interface TrackSelectionOverrideCreator {

    /**
     * Makes no override: the player's own selection stands.
     */
    TrackSelectionOverrideCreator EMPTY = group -> null;

    /**
     * @return the override for the group, or null to leave the group to the player
     */
    @Nullable
    TrackSelectionOverride create(Tracks.Group group);
}
