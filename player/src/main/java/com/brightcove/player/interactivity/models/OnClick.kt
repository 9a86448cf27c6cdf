package com.brightcove.player.interactivity.models

import com.google.gson.annotations.SerializedName

/**
 * Data model class that represents an on click action for an annotation.
 */
data class OnClick (
        var gotoTrack: String?,
        @SerializedName("loopback")
        var loopBack :String?,
        var pause: Boolean,
        var releaseGate: Boolean,
        var gotoLink: String?
)
