/*
 * Base error with an optional message, plus an exception-handling strategy enum.
 */
package com.renlarix.sdk.exception

open class BaseError(val message: String?)

enum class ExceptionHandlingStrategy {
    LogAndIgnore
}
