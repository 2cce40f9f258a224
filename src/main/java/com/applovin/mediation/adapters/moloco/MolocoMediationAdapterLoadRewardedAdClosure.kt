/*
 * Continues a rewarded ad load once the SDK hands back a RewardedInterstitialAd or null, acting as
 * that type's callback. A null ad fails at once with the code mapped from
 * SDK_INVALID_CONFIGURATION. Otherwise adapter.officialMode picks the path. In official mode a bid
 * token is fetched first, and the load is sent tagged MAX_OFFICIAL with that token. Otherwise the
 * load starts right away, tagged CUSTOM_MAX. Rewarded ads go through fullscreenAdAdapter, the same
 * loader the interstitial path uses, with a listener from adapter.createFullscreenAdLoadListener
 * wrapping the rewarded MAX listener.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.toMaxErrorCode
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd

internal class MolocoMediationAdapterLoadRewardedAdClosure(
    private val listener: MaxRewardedAdapterListener,
    private val adapter: MolocoMediationAdapter,
    private val adUnitId: String,
    private val adFormatType: AdFormatType,
    private val activity: Activity,
) : (RewardedInterstitialAd?) -> Unit {
    override fun invoke(ad: RewardedInterstitialAd?) {
        when {
            ad == null -> {
                listener.onRewardedAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            }
            adapter.officialMode -> {
                // Loading happens only inside this callback, after the token result arrives.
                Moloco.getBidToken { bidToken, errorType ->
                    val logger = adapter.logger
                    // This log runs before the error check, so it fires for every token result; on
                    // success the message shows errorType as null.
                    MolocoLogger.adapter(
                        logger.TAG,
                        logger.isDebugBuild,
                        "${adFormatType.toTitlecase()} Fetched bidToken with error: $errorType",
                    )
                    when {
                        // A token error ends the load here with its mapped MAX code, and no ad
                        // request is sent.
                        errorType != null -> {
                            listener.onRewardedAdLoadFailed(errorType.toMaxErrorCode())
                        }
                        else -> {
                            adapter.fullscreenAdAdapter.load(
                                adUnitId,
                                adFormatType,
                                activity,
                                ad,
                                adapter.createFullscreenAdLoadListener(adFormatType, listener),
                                MediationType.MAX_OFFICIAL,
                                bidToken,
                            )
                        }
                    }
                }
            }
            else -> {
                // Without official mode no token is fetched, so the load is sent at once with no
                // bid token argument.
                adapter.fullscreenAdAdapter.load(
                    adUnitId,
                    adFormatType,
                    activity,
                    ad,
                    adapter.createFullscreenAdLoadListener(adFormatType, listener),
                    MediationType.CUSTOM_MAX,
                )
            }
        }
    }
}
