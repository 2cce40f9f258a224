/*
 * Passes a native ad's impression and clicks to an optional publisher listener after logging each
 * one with data read from the bid. NativeAdEventListener reads the bid metadata and icon through
 * functions, so each log line shows their values at the time of the event rather than at
 * construction. With no publisher listener the events are only logged.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ortb.model.BidMetadata
import com.moloco.sdk.internal.services.AppLifecycleTrackerService
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * The two events a shown ad reports, each with the MolocoAd it belongs to.
 */
internal interface AdEventListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)

    fun onAdClicked(molocoAd: MolocoAd)
}

internal class IconInfo(val url: String, val metadata: String?)

// Logs a native ad's impression and clicks with the bid they came from, and passes them to the publisher's listener.
internal class NativeAdEventListener(
    private val listener: BannerAdShowListener?,
    appLifecycleTrackerService: AppLifecycleTrackerService,
    customUserEventBuilderService: CustomUserEventBuilderService,
    private val bidMetadata: () -> BidMetadata?,
    private val iconInfo: () -> IconInfo?,
    clickActions: Set<Int>,
) : AdEventListener {
    override fun onAdShowSuccess(molocoAd: MolocoAd) {
        MolocoLogger.info(TAG, "Impression on ${molocoAd.adUnitId}, bid metadata: ${bidMetadata()?.json}, icon: ${iconInfo()?.url}")
        listener?.onAdShowSuccess(molocoAd)
    }

    override fun onAdClicked(molocoAd: MolocoAd) {
        MolocoLogger.info(TAG, "Click on ${molocoAd.adUnitId}, bid metadata: ${bidMetadata()?.json}")
        listener?.onAdClicked(molocoAd)
    }

    private companion object {
        const val TAG = "NativeAdEventListener"
    }
}
