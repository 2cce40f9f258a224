/*
 * Declares token parsing that yields the token's expiry or an SdkError, and a holder that always
 * returns the Default coroutine dispatcher.
 */
package com.moloco.sdk.internal.bidtoken

import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.SdkError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal interface BidTokenSource {
    suspend fun parseToken(bidToken: String): Result<BidTokenData, SdkError>
}

// expTime: the token's "exp", in seconds since the epoch.
internal data class BidTokenData(val expTime: Long)

internal object DispatcherHolder {
    fun get(): CoroutineDispatcher = Dispatchers.Default
}
