/*
 * Holds a project record that Gson maps from snake_case JSON keys such as created_by, video_id and
 * bc_account_id onto camelCase properties. It nests User and Annotation models and lists of tags
 * and ids, and prints itself back as JSON.
 */
package com.brightcove.player.interactivity.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * sessionId has no SerializedName, so Gson reads and writes it under the key "sessionId" as
 * spelled. This differs from the other multi-word properties, which use snake_case keys.
 */
data class Project(
    var id: String?,
    @SerializedName("created_by")
    var createdBy: User?,
    @SerializedName("updated_by")
    var updatedBy: User?,
    var tags: List<String>?,
    @SerializedName("template_ids")
    var templateIds: List<Int>?,
    var title: String?,
    @SerializedName("video_id")
    var videoId: Long?,
    @SerializedName("bc_account_id")
    var bcAccountId: Long?,
    var annotations: List<Annotation>?,
    @SerializedName("created_at")
    var createdAt: String?,
    @SerializedName("updated_at")
    var updatedAt: String?,
    @SerializedName("show_questions_once")
    var showQuestionsOnce: Boolean?,
    @SerializedName("template_annotations")
    var templateAnnotations: List<Long>?,
    var sessionId: String?
) {
    /**
     * Gson walks the nested User and Annotation objects field by field rather than calling their
     * toString, so the output is one JSON tree.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
