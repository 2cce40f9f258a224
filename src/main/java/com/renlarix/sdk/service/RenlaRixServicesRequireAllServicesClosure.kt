/*
 * Singleton Function0 to pass wherever a callback is required but nothing should run.
 */
package com.renlarix.sdk.service

// No-op callback.
internal object RenlaRixServicesRequireAllServicesClosure : Function0<Unit> {
  override fun invoke() {
  }
}
