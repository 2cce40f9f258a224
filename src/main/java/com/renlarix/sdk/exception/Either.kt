/*
 * A result that holds either an error or a success value; fold applies the matching function and
 * returns what it gives.
 */
package com.renlarix.sdk.exception

sealed class Either<out E, out V> {

    fun <R> fold(ifError: (E) -> R, ifSuccess: (V) -> R): R = when (this) {
        is ErrorResult -> ifError(value)
        is SuccessResult -> ifSuccess(value)
    }
}

data class ErrorResult<out E>(val value: E) : Either<E, Nothing>()

data class SuccessResult<out V>(val value: V) : Either<Nothing, V>()
