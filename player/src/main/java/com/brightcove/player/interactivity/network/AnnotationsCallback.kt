package com.brightcove.player.interactivity.network

/**
 * Callback interface for getting interactive data retrieved from network request through [com.brightcove.player.interactivity.network.AnnotationsGetterTask]
 */

interface AnnotationsCallback<T> {
    /**
     * Receives the annotation list, which can be empty when the response was blank or missing.
     */
    fun onSuccess(result: T)
    fun onError(error: Throwable?)
}
