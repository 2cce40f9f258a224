/*
 * Loads a native ad through AdLoader on behalf of the mediation layer. loadAd checks the placement
 * id, then builds a loader. Its native-ad callback wraps the result in AdmobNativeAdMapper and
 * passes that to loadCallback.onSuccess, keeping the returned MediationNativeAdCallback. Its
 * listener sends failures to loadCallback and clicks and impressions to the kept callback. The
 * class extends UnifiedNativeAdMapper itself, but the object handed to onSuccess is a separate
 * AdmobNativeAdMapper.
 */
package com.adsdk.admob

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdmobNativeAdapter(
    private val configuration: MediationNativeAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>) : UnifiedNativeAdMapper() {

    /**
     * Set in onNativeAdLoaded; while it is null, clicks and impressions are only logged.
     */
    private var adCallback: MediationNativeAdCallback? = null

    fun loadAd() {
        // Check valid placement id
        if (TextUtils.isEmpty(placementId)) {
            // Without a placement id, the failure goes to loadCallback and no loader is built.
            val error = AdmobUtils.createError(101, "Failed to load native ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.LOG_TAG, error.toString())
            loadCallback.onFailure(error)
            return
        }

        // Prepare ad load
        val adLoader = AdLoader.Builder(context, placementId)
            .forNativeAd { ad: NativeAd ->
                // Mediated platform has successfully loaded an ad.
                onNativeAdLoaded(this, ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    Log.d(AdmobUtils.LOG_TAG, "Ad was clicked")
                    adCallback?.reportAdClicked()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Mediated platform has failed to load an ad.
                    Log.d(AdmobUtils.LOG_TAG, error.toString())
                    loadCallback.onFailure(error)
                }

                override fun onAdImpression() {
                    Log.d(AdmobUtils.LOG_TAG, "Ad recorded an impression.")
                    // Notify the mediation SDK that an ad impression was recorded.
                    adCallback?.reportAdImpression()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        // One request with default targeting; the outcome arrives through forNativeAd or the
        // listener above.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    val context: Context
        get() = configuration.context

    /**
     * Re-parsed on each read, so loadAd parses the server parameters twice on a successful path.
     */
    val placementId: String
        get() = AdmobUtils.parsePlacementId(configuration)

    /**
     * The call site always passes this, so the writes below land on the same adapter whose
     * listener reports clicks and impressions.
     */
    private fun onNativeAdLoaded(adapter: AdmobNativeAdapter, ad: NativeAd) {
        Log.d(AdmobUtils.LOG_TAG, "Ad was loaded.")
        val mapper = AdmobNativeAdMapper(ad, adapter.context)
        adapter.adCallback = adapter.loadCallback.onSuccess(mapper)
    }
}
