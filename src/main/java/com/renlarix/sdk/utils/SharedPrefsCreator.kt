/*
 * Opens the named preferences in private mode from the global app context and returns it as a
 * success, logging any throwable and returning it as an ErrorResult.
 */
package com.renlarix.sdk.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.ExceptionHandlingStrategy
import com.renlarix.sdk.exception.SuccessResult

internal class SharedPrefsCreator(
  private val prefsName: String
) : Function0<Either<Throwable, SharedPreferences>> {
  override fun invoke(): Either<Throwable, SharedPreferences> {
    val strategy = ExceptionHandlingStrategy.LogAndIgnore
    // The try covers fetching the context and opening the file, and catches Throwable, so Errors
    // also end as an ErrorResult instead of propagating.
    return try {
        val context = AppLifecycleHelper.getGlobalContext()
        // MODE_PRIVATE keeps the file readable only by this app, or by apps that share its user
        // ID.
        SuccessResult(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE))
    } catch (t: Throwable) {
        when (strategy) {
            ExceptionHandlingStrategy.LogAndIgnore -> {
                StabilityHelper.logException("[Automatically caught]", t)
            }
            else -> { }
        }
        // The throwable goes back to the caller, so SharedPrefsCached sees the failure and tries
        // again later.
        ErrorResult(t)
    }
  }
}
