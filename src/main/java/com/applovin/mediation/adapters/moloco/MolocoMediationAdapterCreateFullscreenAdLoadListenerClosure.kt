/*
 * Relays the result of a fullscreen ad load to a MAX adapter listener. Each callback first writes
 * a debug line through the adapter's logger, prefixed with the title-cased ad format. It then
 * picks the MAX method by the listener's runtime type, either interstitial or rewarded. A listener
 * of any other type gets no callback; an UnexpectedListenerThrowable wrapping it is logged as an
 * error instead. On failure, the Moloco error type goes through toMaxErrorCode so MAX receives its
 * own code.
 */
package com.applovin.mediation.adapters.moloco

import com.applovin.mediation.adapter.listeners.MaxAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.UnexpectedListenerThrowable
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.toMaxErrorCode
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoMediationAdapterCreateFullscreenAdLoadListenerClosure(
    private val adapter: MolocoMediationAdapter,
    private val adFormatType: AdFormatType,
    private val listener: MaxAdapterListener,
) : AdLoad.Listener {
    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        val logger = adapter.logger
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError",
        )
        // The interstitial check comes first, so a listener that implements both interfaces is
        // treated as interstitial.
        when (listener) {
            is MaxInterstitialAdapterListener -> {
                listener.onInterstitialAdLoadFailed(molocoAdError.errorType.toMaxErrorCode())
            }
            is MaxRewardedAdapterListener -> {
                listener.onRewardedAdLoadFailed(molocoAdError.errorType.toMaxErrorCode())
            }
            else -> {
                // No listener method is called in this branch, so the mismatch is visible only in
                // the error log.
                logError(UnexpectedListenerThrowable(listener))
            }
        }
    }

    /**
     * The molocoAd argument is never read; success is reported with no payload.
     */
    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        val logger = adapter.logger
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} successfully loaded",
        )
        when (listener) {
            is MaxInterstitialAdapterListener -> {
                listener.onInterstitialAdLoaded()
            }
            is MaxRewardedAdapterListener -> {
                listener.onRewardedAdLoaded()
            }
            else -> {
                logError(UnexpectedListenerThrowable(listener))
            }
        }
    }
    /**
     * Logs under a fixed tag rather than adapter.logger.TAG, so these entries do not share the tag
     * of the debug lines above.
     */
    private fun logError(throwable: Throwable) {
        MolocoLogger.error(
            "ApplovinAdapter",
            "Unknown Fullscreen ad listener type.",
            throwable,
            true,
        )
    }
}
