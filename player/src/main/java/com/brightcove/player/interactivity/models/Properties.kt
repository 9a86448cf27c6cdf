package com.brightcove.player.interactivity.models

/**
 * Annotation properties
 */
data class Properties(var popcorn: Popcorn?)
