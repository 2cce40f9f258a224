/*
 * Continues a native ad load once the SDK hands back a NativeAdForMediation or null, acting as
 * that type's callback. A null ad fails at once with the code mapped from
 * SDK_INVALID_CONFIGURATION. Otherwise adapter.officialMode picks the path. In official mode a bid
 * token is fetched, and a token error is logged and reported as a mapped MAX code. A good token
 * leads to nativeAdAdapter.loadAndShow tagged MAX_OFFICIAL with the token. Outside official mode,
 * loadAndShow runs at once tagged CUSTOM_MAX and with no token. Each loadAndShow call gets a
 * listener from adapter.createNativeAdLoadListener, built with the same ad, activity, template and
 * MAX listener.
 */
package com.applovin.mediation.adapters.moloco

import android.app.Activity
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.toMaxErrorCode
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation

internal class MolocoMediationAdapterLoadNativeAdClosure(
    private val listener: MaxNativeAdAdapterListener,
    private val adapter: MolocoMediationAdapter,
    private val adUnitId: String,
    private val adFormatType: AdFormatType,
    private val activity: Activity,
    private val template: MolocoMediationAdapter.NativeAdTemplate,
) : (NativeAdForMediation?) -> Unit {
    override fun invoke(ad: NativeAdForMediation?) {
        when {
            // Checked first, so neither loadAndShow call receives a null ad.
            ad == null -> {
                listener.onNativeAdLoadFailed(MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION.toMaxErrorCode())
            }
            adapter.officialMode -> {
                // Loading waits inside this callback, so no request is made until the token result
                // arrives.
                Moloco.getBidToken { bidToken, errorType ->
                    when {
                        errorType != null -> {
                            // Only the error branch logs here; a successful token fetch writes
                            // nothing before loading.
                            val logger = adapter.logger
                            MolocoLogger.adapter(
                                logger.TAG,
                                logger.isDebugBuild,
                                "${adFormatType.toTitlecase()} Fetched bidToken with error: $errorType",
                            )
                            listener.onNativeAdLoadFailed(errorType.toMaxErrorCode())
                        }
                        else -> {
                            adapter.nativeAdAdapter.loadAndShow(
                                adUnitId,
                                adFormatType,
                                ad,
                                activity,
                                adapter.createNativeAdLoadListener(
                                    activity,
                                    adFormatType,
                                    listener,
                                    template,
                                    ad,
                                ),
                                MediationType.MAX_OFFICIAL,
                                bidToken,
                            )
                        }
                    }
                }
            }
            else -> {
                // The non-official path sends no bid token, and its listener is built from the
                // same arguments as the official one.
                adapter.nativeAdAdapter.loadAndShow(
                    adUnitId,
                    adFormatType,
                    ad,
                    activity,
                    adapter.createNativeAdLoadListener(
                        activity,
                        adFormatType,
                        listener,
                        template,
                        ad,
                    ),
                    MediationType.CUSTOM_MAX,
                )
            }
        }
    }
}
