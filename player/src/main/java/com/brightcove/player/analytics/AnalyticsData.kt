package com.brightcove.player.analytics

/**
 * The top level data structure for the events being emitted.
 */
data class AnalyticsData(
        val name: String?,
        val properties: Properties?
)
