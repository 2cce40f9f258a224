/*
 * Emit-on stage: when invoked, it hands a UserAgentServiceEmitOnRun to runOnScheduler with the
 * given scheduler. The upstream collection then starts inside that task, not in invoke. upstream
 * stays public because that task reads it.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceInitServiceImplInlinedEmitOnClosure(
  val upstream: Flow<String>,
  private val scheduler: Schedulers
) : Function1<FlowCollector<String>, Unit> {
  override fun invoke(downstream: FlowCollector<String>) {
    runOnScheduler(scheduler, UserAgentServiceEmitOnRun(this, downstream))
  }
}
