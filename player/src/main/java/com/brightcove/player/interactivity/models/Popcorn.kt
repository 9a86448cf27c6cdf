/*
 * Holds one timed item's settings (text, timing, placement, click and command data) as a mutable
 * data class that Gson fills from JSON, reading the key "_duration" into duration, and prints
 * itself as JSON.
 */
package com.brightcove.player.interactivity.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Popcorn(
    var text: String?,
    var mode: String?,
    var transitionClass: String?,
    @SerializedName("_duration")
    var duration: Double?,
    var start: Double?,
    var end: Double?,
    var environment: String,
    var left: String?,
    var top: String?,
    var width: String?,
    var height: String?,
    var original: String?,
    var url: String?,
    var backgroundColor: String?,
    var onClick: OnClick?,
    var gotoTrack: String?,
    var addonCommandData: Map<String, String>?,
    var addonCommand: String?,
    var precondition: String?,
) {
    /**
     * Gson writes the JSON keys, so duration appears as "_duration", and with default settings any
     * null property is left out.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
