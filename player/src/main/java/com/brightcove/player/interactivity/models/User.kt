/*
 * Holds user fields, with Gson reading the client_id JSON key into clientId.
 */
package com.brightcove.player.interactivity.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * User object
 */
data class User(
        @SerializedName("client_id") var clientId: String?,
        var type: String?,
        var id: String?,
        var email: String?) {

    /**
     * Renders the user as JSON instead of the default data class text.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

}
