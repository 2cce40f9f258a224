/*
 * Relays the result of a native ad load to a MAX native listener. On failure it logs the error and
 * passes the mapped MAX error code to the listener. On success it asks the adapter for a MAX
 * native ad builder made from the NativeAdForMediation, context and template captured at
 * construction. It then wraps the ad, the builder and the listener in a MolocoMaxNativeAd and
 * hands that to the listener.
 */
package com.applovin.mediation.adapters.moloco

import android.content.Context
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapters.MolocoMediationAdapter
import com.applovin.mediation.adapters.MolocoMediationAdapter.Companion.toMaxErrorCode
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation

internal class MolocoMediationAdapterCreateNativeAdLoadListenerClosure(
    private val adapter: MolocoMediationAdapter,
    private val adFormatType: AdFormatType,
    private val nativeAd: NativeAdForMediation,
    private val context: Context,
    private val template: MolocoMediationAdapter.NativeAdTemplate,
    private val listener: MaxNativeAdAdapterListener,
) : AdLoad.Listener {
    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        val logger = adapter.logger
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} Failed to load with error: $molocoAdError",
        )
        listener.onNativeAdLoadFailed(molocoAdError.errorType.toMaxErrorCode())
    }

    /**
     * molocoAd is not read; the ad reported is the nativeAd given to the constructor, so this
     * listener must be built for the same ad that is being loaded.
     */
    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        val logger = adapter.logger
        MolocoLogger.adapter(
            logger.TAG,
            logger.isDebugBuild,
            "${adFormatType.toTitlecase()} successfully loaded",
        )
        val maxNativeAdBuilder = adapter.prepareMaxNativeAdBuilder(nativeAd, context, template)
        // null is passed as the second argument, so no extra information accompanies the loaded
        // ad.
        listener.onNativeAdLoaded(
            MolocoMediationAdapter.MolocoMaxNativeAd(nativeAd, maxNativeAdBuilder, listener),
            null,
        )
    }
}
