/*
 * Carries the buffer thresholds for the player's load control, copied once from a Builder into
 * final fields and read through getters. The Builder's fields are final, set from
 * DefaultLoadControl's constants, and have no setters, so build always gives media3's defaults
 * together with an AllocatorConfig.
 */
package com.brightcove.player.config;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;

/**
 * Buffer settings for the player's load control, with media3's defaults.
 */
@OptIn(markerClass = UnstableApi.class)
public class LoadControlConfig {

    private final AllocatorConfig allocatorConfig;
    private final int minBufferMs;
    private final int maxBufferMs;
    private final int bufferForPlaybackMs;
    private final int bufferForPlaybackAfterRebufferMs;
    /**
     * Takes DefaultLoadControl's default, which media3 defines as C.LENGTH_UNSET, meaning the byte
     * target is worked out from the selected tracks.
     */
    private final int targetBufferBytes;
    /**
     * When true, the time thresholds take precedence over the byte target when deciding whether to
     * keep loading.
     */
    private final boolean prioritizeTimeOverSizeThresholds;

    /**
     * Private, so instances only come from Builder.build. Each value is copied, and the
     * AllocatorConfig is shared by reference with the builder.
     */
    private LoadControlConfig(Builder builder) {
        allocatorConfig = builder.allocatorConfig;
        minBufferMs = builder.minBufferMs;
        maxBufferMs = builder.maxBufferMs;
        bufferForPlaybackMs = builder.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
        targetBufferBytes = builder.targetBufferBytes;
        prioritizeTimeOverSizeThresholds = builder.prioritizeTimeOverSizeThresholds;
    }

    public AllocatorConfig getAllocatorConfig() {
        return allocatorConfig;
    }

    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getBufferForPlaybackMs() {
        return bufferForPlaybackMs;
    }

    public int getBufferForPlaybackAfterRebufferMs() {
        return bufferForPlaybackAfterRebufferMs;
    }

    public int getTargetBufferBytes() {
        return targetBufferBytes;
    }

    public boolean isPrioritizeTimeOverSizeThresholds() {
        return prioritizeTimeOverSizeThresholds;
    }

    /**
     * Builds a config; unset values keep media3's defaults.
     */
    public static class Builder {
        /**
         * Each builder creates one AllocatorConfig, and every config that builder builds refers to
         * that same instance.
         */
        private final AllocatorConfig allocatorConfig = new AllocatorConfig();
        private final int minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
        private final int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        private final int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private final int bufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        private final int targetBufferBytes = DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES;
        private final boolean prioritizeTimeOverSizeThresholds = DefaultLoadControl.DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS;

        public LoadControlConfig build() {
            return new LoadControlConfig(this);
        }
    }
}
