/*
 * Models one video annotation as a mutable data class; Gson maps the JSON keys start_time,
 * created_at and updated_at onto camelCase fields, and isDisplayed defaults to false.
 */
package com.brightcove.player.interactivity.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Top-level data model class that represents an annotation on the video.
 */
data class Annotation(
        var id: String?,
        @SerializedName("start_time")
        var startTime: Time?,
        var duration: Time?,
        var type: String?,
        var properties: Properties?,
        @SerializedName("created_at")
        var createdAt: String?,
        @SerializedName("updated_at")
        var updatedAt: String?,
        var isDisplayed : Boolean = false,
        var projectData: Project?,
        var commandData: Map<String,String>?,
        var command: String?,
        var precondition: String?
) {
    override fun toString(): String {
        // Builds a new Gson on each call and returns the JSON of the non-null fields instead of
        // the default data-class text.
        return Gson().toJson(this)
    }
}
