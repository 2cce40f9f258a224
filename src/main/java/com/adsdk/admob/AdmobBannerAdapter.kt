/*
 * Wraps a Google Mobile Ads AdView as a mediated banner. The view is built once at construction,
 * sized from the mediation configuration, with this adapter as its listener. loadAd checks the
 * placement id and starts the request, and the AdListener overrides relay the outcome to
 * loadCallback. A successful load returns a MediationBannerAdCallback, which is stored and used
 * for click and impression reports; before that, those events are only logged.
 */
package com.adsdk.admob

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import android.content.Context
import android.text.TextUtils

class AdmobBannerAdapter(
    private val configuration: MediationBannerAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) : AdListener(), MediationBannerAd {

    /**
     * Built during construction; context and placementId are getters with no backing field, so
     * they already read the configuration here even though they are declared below.
     */
    private val adView: AdView = AdView(context).apply {
        adUnitId = placementId
        adSize = configuration.adSize
        adListener = this@AdmobBannerAdapter
    }
    /**
     * Null until onAdLoaded runs, so the safe calls below skip reporting for any click or
     * impression before a successful load.
     */
    private var adCallback: MediationBannerAdCallback? = null

    private val context: Context
        get() = configuration.context

    /**
     * Parsed again from the server parameters on every read; an empty string means the id was
     * missing or could not be parsed.
     */
    private val placementId: String
        get() = AdmobUtils.parsePlacementId(configuration)

    fun loadAd() {
        // Check valid placement id
        if (TextUtils.isEmpty(placementId)) {
            // With no usable placement id, the failure goes to loadCallback and no request reaches
            // the AdView.
            val error = AdmobUtils.createError(101, "Failed to load banner ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.LOG_TAG, error.toString())
            loadCallback.onFailure(error)
            return
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun getView(): View {
        return adView
    }

    override fun onAdClicked() {
        Log.d(AdmobUtils.LOG_TAG, "Ad was clicked.")
        adCallback?.reportAdClicked()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Mediated platform has failed to load an ad.
        Log.d(AdmobUtils.LOG_TAG, error.toString())
        // The SDK's LoadAdError is forwarded as is, so the mediation layer sees the mediated
        // platform's own code and message.
        loadCallback.onFailure(error)
    }

    override fun onAdImpression() {
        Log.d(AdmobUtils.LOG_TAG, "Ad recorded an impression.")
        // Notify the mediation SDK that an ad impression was recorded.
        adCallback?.reportAdImpression()
    }

    override fun onAdLoaded() {
        Log.d(AdmobUtils.LOG_TAG, "Ad was loaded.")
        // Forward the loaded ad to the provided ad load callback.
        adCallback = loadCallback.onSuccess(this)
    }
}
