/*
 * Task body for the emit-on stage: when run, it starts collecting the outer stage's upstream flow
 * and passes an adapter built around itself, which carries this downstream collector.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceEmitOnRun(
  private val outer: UserAgentServiceInitServiceImplInlinedEmitOnClosure,
  val downstream: FlowCollector<String>
) : Function0<Unit> {
  override fun invoke() {
    outer.upstream.collect(UserAgentServiceInitServiceImplInlinedEmitOnClosure1x1x1(this))
  }
}
