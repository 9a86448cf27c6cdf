/*
 * Holds fixed buffer allocator settings: trim on reset, media3's default segment size per
 * allocation, and no allocations made up front. The values are final initialisers with no setters,
 * so every instance reports these same three values.
 */
package com.brightcove.player.config;

import androidx.media3.common.C;

/**
 * Settings of the player's buffer allocator, with media3's defaults.
 */
public class AllocatorConfig {

    private final boolean trimOnReset = true;
    private final int individualAllocationSize = C.DEFAULT_BUFFER_SEGMENT_SIZE;
    private final int initialAllocationCount = 0;

    public boolean isTrimOnReset() {
        return trimOnReset;
    }

    public int getIndividualAllocationSize() {
        return individualAllocationSize;
    }

    public int getInitialAllocationCount() {
        return initialAllocationCount;
    }
}
