/*
 * Task that delivers one captured Either, success or error, to a downstream collector; the run-on
 * stage builds one per upstream value.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceRunOnEmit(
  private val downstream: FlowCollector<String>,
  private val value: Either<Throwable, String>
) : Function0<Unit> {
  override fun invoke() {
    downstream.emit(value)
  }
}
