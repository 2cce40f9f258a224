package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.ErrorResult

// A cold stream: each collect runs the block, which emits results (or errors) to the collector.
class Flow<T>(private val block: (FlowCollector<T>) -> Unit) {

    fun collect(collector: FlowCollector<T>) {
        try {
            block(collector)
        } catch (t: Throwable) {
            collector.emit(ErrorResult(t))
        }
    }
}

fun interface FlowCollector<T> {
    fun emit(value: Either<Throwable, T>)
}
