/*
 * User block nested under Properties.user; both fields default to null.
 */
package com.brightcove.player.analytics

data class User(
        private val id: String? = null,
        private val interacted: Boolean? = null
)
