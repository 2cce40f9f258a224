package com.renlarix.sdk.service.impl

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.FlowCollector

// Passes what the upstream emits on the emitOn scheduler to the downstream collector.
class UserAgentServiceInitServiceImplInlinedEmitOnClosure1x1x1(
  private val run: UserAgentServiceEmitOnRun
) : FlowCollector<String> {
  override fun emit(value: Either<Throwable, String>) {
    run.downstream.emit(value)
  }
}
