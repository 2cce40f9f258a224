/*
 * Acts as an AdMob mediation adapter that hands each ad format to its own loader. Every load call
 * builds a fresh loader from that request's configuration and callback, starts it with loadAd(),
 * and stores it in the field for that format. Initialization does no work and reports success at
 * once. Version reporting reads the Google Mobile Ads SDK version and repacks it into the
 * three-number form the mediation API uses.
 */
package com.adsdk.customadapters.admob.admob2admob

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.adsdk.admob.AdmobBannerAdapter
import com.adsdk.admob.AdmobNativeAdapter
import com.adsdk.admob.InterstitialAdLoader
import com.adsdk.admob.RewardedAdLoader
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper

/**
 * Keep stops code shrinking from removing or renaming this class, so its name stays intact if the
 * mediation layer looks it up by name.
 */
@Keep
open class AdmobMediationAdapter : Adapter() {

    /**
     * Each loader field holds only the latest loader of its format; a second load of the same
     * format replaces the reference.
     */
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private var rewardedAdLoader: RewardedAdLoader? = null
    private var nativeAdLoader: AdmobNativeAdapter? = null
    private var bannerAdLoader: AdmobBannerAdapter? = null

    /**
     * Copies the three parts of the Google Mobile Ads version type into the mediation package's
     * version type of the same shape.
     */
    private fun toAdapterVersion(versionInfo: VersionInfo): com.google.android.gms.ads.mediation.VersionInfo {
        return com.google.android.gms.ads.mediation.VersionInfo(
            versionInfo.majorVersion,
            versionInfo.minorVersion,
            versionInfo.microVersion
        )
    }

    override fun initialize(
        context: Context,
        initCompleteCallback: InitializationCompleteCallback,
        configurations: MutableList<MediationConfiguration>
    ) {
        Log.d(TAG, "initialize")
        // Succeeds immediately without reading the configurations; per-request settings reach each
        // loader through its own ad configuration instead.
        initCompleteCallback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        bannerAdLoader = AdmobBannerAdapter(adConfiguration, callback).also { it.loadAd() }
    }

    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        interstitialAdLoader = InterstitialAdLoader(adConfiguration, callback).also { it.loadAd() }
    }

    override fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        nativeAdLoader = AdmobNativeAdapter(adConfiguration, callback).also { it.loadAd() }
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        rewardedAdLoader = RewardedAdLoader(adConfiguration, callback).also { it.loadAd() }
    }

    /**
     * Reports the running Google Mobile Ads SDK version obtained from MobileAds.getVersion().
     */
    override fun getSDKVersionInfo(): com.google.android.gms.ads.mediation.VersionInfo {
        return toAdapterVersion(MobileAds.getVersion())
    }

    override fun getVersionInfo(): com.google.android.gms.ads.mediation.VersionInfo {
        // Appending ".0" gives a three-part SDK version a fourth part, so 22.6.1 becomes 22.6.1.0.
        val versionString = getSDKVersionInfo().toString() + ".0"
        val splits = versionString.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // Fewer than four parts means the text was not dotted in the parsed form, so the fallback
        // 0.0.0 is returned with a warning.
        if (splits.size >= 4) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            var micro = splits[2].toInt() * 100 + splits[3].toInt()
            if (splits.size >= 5) {
                // A fifth part is packed the same way, so third to fifth parts 1, 2, 3 give micro
                // (1*100+2)*100+3 = 10203.
                micro = micro * 100 + splits[4].toInt()
            }
            return toAdapterVersion(VersionInfo(major, minor, micro))
        } else {
            val message = String.format(
                "Unexpected adapter version format: %s. Returning 0.0.0 for adapter version.",
                versionString
            )
            Log.w(TAG, message)
            return toAdapterVersion(VersionInfo(0, 0, 0))
        }
    }

    companion object {
        const val TAG = "AdmobMediationAdapter"
    }
}
