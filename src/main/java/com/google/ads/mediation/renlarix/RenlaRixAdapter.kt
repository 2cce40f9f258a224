/*
 * Bridges Google Mobile Ads mediation to the RenlaRix SDK. initialize starts the SDK with the
 * distinct non-blank app keys from all mediation configurations. Each load method builds its
 * RenlaRix ad in a block that initializeSdkForAdLoad gives a placement id, then loads it.
 * LoadListener turns the SDK's callbacks into the mediation callback's success, failure,
 * impression and click calls, and keeps the ad callback that success returns for the later
 * reports.
 */
package com.google.ads.mediation.renlarix

import android.content.Context
import android.view.View
import com.google.ads.mediation.renlarix.nativead.RenlaRixUnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo
import com.renlarix.sdk.NoFill
import com.renlarix.sdk.RenlaRixAdListener
import com.renlarix.sdk.RenlaRixBannerAd
import com.renlarix.sdk.RenlaRixNativeAd
import com.renlarix.sdk.exception.BaseError

// The RenlaRix mediation adapter that Google Mobile Ads creates by class name: banner and native ads.
class RenlaRixAdapter : Adapter() {

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        // Null or blank keys are dropped and duplicates merged, so configurations with keys "a", "
        // ", "a" and none give the set {a}.
        val appKeys = mediationConfigurations.mapNotNull { it.getAppKeyOrNull()?.takeIf(String::isNotBlank) }.toSet()
        RenlaRixHelper.initSdkWithMultipleAppKeys(context, appKeys) { success ->
            if (success) initializationCompleteCallback.onInitializationSucceeded()
            else initializationCompleteCallback.onInitializationFailed("RenlaRix SDK initialization error")
        }
    }

    override fun getVersionInfo(): VersionInfo = getAdapterVersionInfo()

    override fun getSDKVersionInfo(): VersionInfo = getRenlaRixSdkVersionInfo()

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) = initializeSdkForAdLoad(configuration, callback) { placementId ->
        val bannerAd = RenlaRixBannerAd(configuration.context, placementId, configuration.adSize.getRenlaRixAdSize())
        // The wrapper factory is a lambda, so the mediation banner is built only when the SDK
        // reports the ad loaded.
        bannerAd.load(LoadListener(callback) { RenlaRixMediationBannerAd(bannerAd) })
    }

    override fun loadNativeAd(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) = initializeSdkForAdLoad(configuration, callback) { placementId ->
        val nativeAd = RenlaRixNativeAd(configuration.context, placementId)
        // The configuration's native options go to the mapper, which is built only when the load
        // succeeds.
        nativeAd.load(LoadListener(callback) { RenlaRixUnifiedNativeAdMapper(nativeAd, configuration.nativeAdOptions) })
    }

    private class RenlaRixMediationBannerAd(private val bannerAd: RenlaRixBannerAd) : MediationBannerAd {
        /**
         * The view is read from the SDK ad each time Google Mobile Ads asks for it, and may be
         * null.
         */
        override fun getView(): View? = bannerAd.view
    }

    // Hands the loaded ad to Google Mobile Ads and reports the ad's impression and clicks to it.
    private class LoadListener<AdT, CallbackT : MediationAdCallback>(
        private val callback: MediationAdLoadCallback<AdT, CallbackT>,
        private val mediationAd: () -> AdT
    ) : RenlaRixAdListener {
        /**
         * Null until onSuccess returns it, so an impression or click that comes before the load
         * succeeds is dropped.
         */
        private var adCallback: CallbackT? = null

        override fun onAdLoaded() {
            adCallback = callback.onSuccess(mediationAd())
        }

        /**
         * NoFill is compared by identity, as a singleton; every other error is reported as an
         * internal adapter failure.
         */
        override fun onAdFailedToLoad(error: BaseError) =
            if (error === NoFill) callback.onAdNotFilledFailure() else callback.onAdapterInternalFailure()

        override fun onAdImpression() {
            adCallback?.reportAdImpression()
        }

        override fun onAdClicked() {
            adCallback?.reportAdClicked()
        }
    }
}
