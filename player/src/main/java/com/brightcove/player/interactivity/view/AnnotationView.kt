package com.brightcove.player.interactivity.view

import android.view.View

/**
 * getView must return a displayable View; the time view returns itself, the others build a new instance on every call.
 */
interface AnnotationView {
    fun getView(): View
}
