/*
 * Run-on stage: upstream is collected in the caller's context, while each emitted value goes to
 * runOnScheduler inside its own UserAgentServiceRunOnEmit. So only delivery to downstream passes
 * through the scheduler, unlike the emit-on stage, which moves the whole collection.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.concurrency.runOnScheduler
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceInitServiceImplInlinedRunOnClosure(
  private val upstream: Flow<String>,
  private val scheduler: Schedulers
) : Function1<FlowCollector<String>, Unit> {
  override fun invoke(downstream: FlowCollector<String>) {
    upstream.collect(object : FlowCollector<String> {
      override fun emit(value: Either<Throwable, String>) {
        runOnScheduler(scheduler, UserAgentServiceRunOnEmit(downstream, value))
      }
    })
  }
}
