/*
 * Error-recovery stage of the user-agent flow: it wraps an upstream flow and, when invoked with a
 * downstream collector, forwards every upstream emission, so downstream receives only
 * SuccessResult values from this stage.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.FlowCollector

class UserAgentServiceInitServiceImplInlinedCatchElseClosure(
  private val upstream: Flow<String>
) : Function1<FlowCollector<String>, Unit> {
  override fun invoke(downstream: FlowCollector<String>) {
    // Upstream starts only when this stage is invoked, and its results are delivered through this
    // anonymous collector.
    upstream.collect(object : FlowCollector<String> {
      override fun emit(value: Either<Throwable, String>) {
        when (value) {
          // An error is replaced by an empty user agent.
          is ErrorResult -> {
            run {
              downstream.emit(SuccessResult(""));
            }
          }
          is SuccessResult -> {
            // Successes pass on as the same Either instance, unchanged.
            downstream.emit(value)
          }
        }
      }
    })
  }
}
