/*
 * Memoizes the creator's result in an AtomicReference, but stores only successes.
 */
package com.renlarix.sdk.utils

import android.content.SharedPreferences
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import java.util.concurrent.atomic.AtomicReference

// Creates the preferences on first use and returns the cached instance afterwards.
internal class SharedPrefsCached(
  private val prefs: AtomicReference<SharedPreferences?>,
  private val createPrefs: SharedPrefsCreator
) : Function0<Either<Throwable, SharedPreferences>> {

  override fun invoke(): Either<Throwable, SharedPreferences> {
     // Two callers that both read null each run the creator, and the later set wins.
     val current = prefs.get()
     return if (current == null) {
          val prefsResult = createPrefs()
          if (prefsResult is SuccessResult) {
              prefs.set(prefsResult.value)
          }
          // On failure the reference stays null, so the next call retries, and the ErrorResult is
          // returned unchanged.
          prefsResult
      } else {
          // The cached path wraps the stored instance in a new SuccessResult on every call.
          SuccessResult(current)
      }
  }
}
