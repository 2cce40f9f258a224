/*
 * Writes debug messages to Logcat under the SDK's shared tag.
 */
package com.renlarix.sdk

import android.util.Log

internal const val LOG_TAG = "RenlaRix"

fun logDebug(message: String) {
    Log.d(LOG_TAG, message)
}
