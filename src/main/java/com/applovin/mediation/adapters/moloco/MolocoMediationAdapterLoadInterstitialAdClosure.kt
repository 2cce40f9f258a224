/*
 * Continues an interstitial load once the SDK hands back an InterstitialAd or null, acting as the
 * (InterstitialAd?) -> Unit callback. A null ad fails the load at once with the code mapped from
 * SDK_INVALID_CONFIGURATION. Otherwise adapter.officialMode picks the path. In official mode a bid
 * token is fetched first and the load is sent tagged MAX_OFFICIAL along with that token. Otherwise
 * the load starts right away, tagged CUSTOM_MAX and with no token. Both paths give
 * fullscreenAdAdapter a listener from adapter.createFullscreenAdLoadListener built around the same
 * MAX listener.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.toMaxErrorCode
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError

internal class MolocoMediationAdapterLoadInterstitialAdClosure(
    private val listener: MaxInterstitialAdapterListener,
    private val adapter: MolocoMediationAdapter,
    private val adUnitId: String,
    private val adFormatType: AdFormatType,
    private val activity: Activity,
) : (InterstitialAd?) -> Unit {
    override fun invoke(ad: InterstitialAd?) {
        when {
            // The null check must come before the mode check so neither load path ever receives a
            // null ad.
            ad == null -> {
                listener.onInterstitialAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            }
            adapter.officialMode -> {
                // The load starts only inside the token callback, so nothing is requested until
                // the token result arrives. An error there ends the load with its mapped code, and
                // no ad request is made.
                Moloco.getBidToken { bidToken, errorType ->
                    when {
                        errorType != null -> {
                            listener.onInterstitialAdLoadFailed(errorType.toMaxErrorCode())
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
                // The non-official path passes no bid token, leaving that argument to
                // fullscreenAdAdapter.load's own handling.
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
