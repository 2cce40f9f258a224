/*
 * Holds either a success or a failure value; SdkError pairs a description with a code.
 */
package com.moloco.sdk.internal

sealed class Result<out T, out E> {
    data class Success<T>(val value: T) : Result<T, Nothing>()

    data class Failure<E>(val value: E) : Result<Nothing, E>()
}

data class SdkError(val description: String, val code: Int)
