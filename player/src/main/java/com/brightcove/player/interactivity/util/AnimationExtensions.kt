/*
 * Fades a view in or out with an alpha animation; nothing runs when showAnimation is false, and
 * the view's visibility is never changed.
 */
package com.brightcove.player.interactivity.util

import android.view.View
import android.view.animation.AlphaAnimation

fun View.fadeIn(durationMillis: Long = 500, showAnimation: Boolean = true) {
    if(showAnimation) {
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeInAnimation.duration = durationMillis
        // Keeps the end alpha applied after the animation finishes.
        fadeInAnimation.fillAfter = true
        startAnimation(fadeInAnimation)
    }
}

fun View.fadeOut(durationMillis: Long = 500, showAnimation: Boolean = true) {
    if(showAnimation) {
        val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f)
        fadeOutAnimation.duration = durationMillis
        fadeOutAnimation.fillAfter = true
        startAnimation(fadeOutAnimation)
    }
}
