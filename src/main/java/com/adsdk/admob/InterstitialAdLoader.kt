/*
 * Acts as the interstitial ad for the Google Mobile Ads mediation API. loadAd requests an
 * InterstitialAd for the placement id parsed from the configuration and reports success or failure
 * to loadCallback. On success it keeps the ad and the MediationInterstitialAdCallback that
 * onSuccess returns. After that, every full-screen event of the ad (shown, failed to show,
 * impression, click, dismissed) is relayed to that callback. showAd only works after a successful
 * load.
 */
package com.adsdk.admob

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

class InterstitialAdLoader(
    private val configuration: MediationInterstitialAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) : FullScreenContentCallback(), MediationInterstitialAd {

    private var interstitialAd: InterstitialAd? = null
    private var adCallback: MediationInterstitialAdCallback? = null

    fun loadAd() {
        val placementId = AdmobUtils.parsePlacementId(configuration)
        // Check valid placement id
        if (TextUtils.isEmpty(placementId)) {
            // A null or an empty id fails here with code 101 before any request is made.
            val error = AdmobUtils.createError(101, "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.LOG_TAG, error.toString())
            loadCallback.onFailure(error)
            return
        }
        InterstitialAd.load(configuration.context, placementId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d(AdmobUtils.LOG_TAG, "Ad was loaded.")
                // The loader becomes the ad's full-screen callback before onSuccess, so it is in
                // place before any show can happen.
                ad.fullScreenContentCallback = this@InterstitialAdLoader
                // adCallback stays null until onSuccess returns, and any event arriving earlier is
                // dropped by the safe calls below.
                interstitialAd = ad
                // Forward the loaded ad to the provided ad load callback.
                adCallback = loadCallback.onSuccess(this@InterstitialAdLoader)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // Mediated platform has failed to load an ad.
                Log.d(AdmobUtils.LOG_TAG, error.toString())
                // The SDK's own LoadAdError is passed on, so the mediation layer sees its original
                // code and message.
                loadCallback.onFailure(error)
            }
        })
    }

    override fun showAd(context: Context) {
        // The context must be an Activity or the cast throws. Before a load has succeeded the ad
        // is null and nothing is shown.
        interstitialAd?.show(context as Activity)
    }

    override fun onAdShowedFullScreenContent() {
        Log.d(AdmobUtils.LOG_TAG, "Ad was shown.")
        adCallback?.onAdOpened()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Log.d(AdmobUtils.LOG_TAG, error.toString())
        adCallback?.onAdFailedToShow(error)
    }

    override fun onAdImpression() {
        Log.d(AdmobUtils.LOG_TAG, "Ad recorded an impression.")
        adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        Log.d(AdmobUtils.LOG_TAG, "Ad was clicked.")
        adCallback?.reportAdClicked()
    }

    override fun onAdDismissedFullScreenContent() {
        Log.d(AdmobUtils.LOG_TAG, "Ad was dismissed.")
        adCallback?.onAdClosed()
    }
}
