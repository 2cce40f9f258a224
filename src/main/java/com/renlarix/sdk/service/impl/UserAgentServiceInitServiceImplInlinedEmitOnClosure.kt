package com.renlarix.sdk.service.impl

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceInitServiceImplInlinedEmitOnClosure(
  val transformOnThread: Flow<String>,
  private val scheduler: Schedulers
) : Function1<FlowCollector<String>, Unit> {
  override fun invoke(flow: FlowCollector<String>) {
    runOnScheduler(scheduler, UserAgentServiceEmitOnRun(this, flow))
  }
}
