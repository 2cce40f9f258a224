package com.renlarix.sdk

import android.util.Log

// Errors the SDK catches are logged with where they were caught and never reach the app.
object StabilityHelper {

    fun logException(source: Any, throwable: Throwable) {
        val where = source as? String ?: source.javaClass.simpleName
        Log.e(LOG_TAG, "$where: $throwable", throwable)
    }
}
