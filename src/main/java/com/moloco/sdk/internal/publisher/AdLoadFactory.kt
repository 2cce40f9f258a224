/*
 * Builds an AdLoad that turns a bid response into a success or one of three failures. Each load
 * launches a coroutine in the given scope. That coroutine parses the first bid, hands it to the
 * factory's ad, waits up to the timeout for that ad's listener, and maps the outcome to the
 * publisher listener. isLoaded is cleared at the start of every load and set only on success.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.parseBidResponse
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.AdError2
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad

internal object AdLoadFactory {
    // Loads a bid response: its first bid's markup goes to the ad that [xenossAdFactory] makes, which has [loadTimeout] to load.
    fun create(
        scope: CoroutineScope,
        loadTimeout: Duration,
        adUnitId: String,
        xenossAdFactory: (Bid) -> XenossAdLoad,
        clickActions: Set<Int>,
    ): AdLoad = object : AdLoad {
        override var isLoaded = false

        override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
            isLoaded = false
            scope.launch {
                val bid = parseBidResponse(bidResponseJson)
                // The outcome is Unit when the ad loaded and its AdError2 when it failed. It is
                // null both on timeout and when there was no bid; the first case of the when below
                // tells these two nulls apart.
                val outcome: Any? = if (bid == null) null else withTimeoutOrNull(loadTimeout) {
                    suspendCancellableCoroutine { continuation ->
                        xenossAdFactory(bid).load(object : XenossAdLoad.Listener {
                            override fun onLoad() = continuation.resume(Unit)

                            override fun onLoadError(error: AdError2) = continuation.resume(error)
                        })
                    }
                }
                val (errorType, description) = when {
                    bid == null -> MolocoAdError.ErrorType.AD_BID_PARSE_ERROR to "No bid in the bid response"
                    outcome == null -> MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR to "Not loaded in $loadTimeout"
                    outcome is AdError2 -> MolocoAdError.ErrorType.AD_LOAD_FAILED to "$outcome"
                    else -> {
                        // Returning from launch here skips the failure call below, so a success
                        // reports only onAdLoadSuccess.
                        isLoaded = true
                        return@launch listener?.onAdLoadSuccess(adUnitId.createAdInfo()) ?: Unit
                    }
                }
                listener?.onAdLoadFailed(MolocoAdError("Moloco", adUnitId, errorType, description))
            }
        }
    }
}
