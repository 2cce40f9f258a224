package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    private const val PREFIX = "Moloco"

    // Adapter messages are logged in debug builds, or when the tag is set loggable.
    fun adapter(tag: String, isDebugBuild: Boolean, msg: String) {
        if (isDebugBuild || Log.isLoggable(PREFIX + tag, Log.DEBUG)) Log.d(PREFIX + tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(PREFIX + tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable? = null, forceLogging: Boolean = false) {
        if (forceLogging || Log.isLoggable(PREFIX + tag, Log.ERROR)) Log.e(PREFIX + tag, msg, throwable)
    }
}
