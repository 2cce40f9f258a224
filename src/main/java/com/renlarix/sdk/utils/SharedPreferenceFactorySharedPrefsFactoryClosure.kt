/*
 * Given a preferences name, builds a lazily loading accessor by joining a new empty cache to a
 * SharedPrefsCreator for that name.
 */
package com.renlarix.sdk.utils

import android.content.SharedPreferences
import com.renlarix.sdk.exception.Either
import java.util.concurrent.atomic.AtomicReference

internal object SharedPreferenceFactorySharedPrefsFactoryClosure : Function1<String, Function0<Either<Throwable, SharedPreferences>>> {
  override fun invoke(prefsName: String): Function0<Either<Throwable, SharedPreferences>> {
    // Each call gets its own reference, so two accessors for one name never share a cached
    // instance.
    val prefs = AtomicReference<SharedPreferences?>(null)
    val createPrefs = SharedPrefsCreator(prefsName)

    return SharedPrefsCached(prefs, createPrefs)
  }
}
