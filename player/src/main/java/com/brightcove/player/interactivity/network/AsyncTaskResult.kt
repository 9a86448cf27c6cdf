/*
 * Pairs a nullable result with a nullable error from a background task.
 */
package com.brightcove.player.interactivity.network

/**
 * Wrapper for async task outcome
 */

class AsyncTaskResult<R, E> private constructor(val result: R?, val error: E?) {
    companion object {
        /**
         * Only way to build one, since the constructor is private.
         */
        fun <RT, ET> create(result: RT?, error: ET?): AsyncTaskResult<RT, ET> {
            return AsyncTaskResult(result, error)
        }
    }
}
