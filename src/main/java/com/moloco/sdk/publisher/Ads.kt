package com.moloco.sdk.publisher

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.flow.StateFlow

interface InterstitialAd : AdLoad

interface RewardedInterstitialAd : AdLoad

interface BannerAdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)

    fun onAdShowFailed(molocoAdError: MolocoAdError)

    fun onAdClicked(molocoAd: MolocoAd)
}

// A native ad that the SDK renders itself from one of its templates.
abstract class NativeBanner(context: Context) : FrameLayout(context), AdLoad {
    abstract val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements

    abstract var adShowListener: BannerAdShowListener?

    abstract val isViewShown: StateFlow<Boolean>

    abstract fun destroy()
}

// A native ad whose assets a mediation SDK renders; it reports impressions and clicks back through the handle* calls.
interface NativeAdForMediation : AdLoad {
    val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    var interactionListener: InteractionListener?
    val title: String?
    val sponsorText: String?
    val callToActionText: String?
    val iconUri: String?
    val rating: Float?
    val description: String?
    val mainImageUri: String?
    val video: View?

    fun handleImpression()

    fun handleGeneralAdClick()

    fun handleIconClick()

    fun handleMainImageClick()

    fun destroy()

    interface InteractionListener {
        fun onImpressionHandled()

        fun onGeneralClickHandled()
    }
}
