package com.brightcove.player.interactivity.models

/**
 * Time for Project and Annotation
 */
data class Time(var units: String?, var value: Double?)
