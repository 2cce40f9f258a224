/*
 * Acts as the rewarded ad for the Google Mobile Ads mediation API. loadAd requests a RewardedAd
 * for the placement id parsed from the configuration and reports the result to loadCallback. On
 * success it stores the ad and the MediationRewardedAdCallback returned by onSuccess. Full-screen
 * events of the ad are then forwarded to that callback, and the reward comes through the listener
 * given to show.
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
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdLoader(
    private val configuration: MediationRewardedAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) : FullScreenContentCallback(), MediationRewardedAd {

    private var rewardedAd: RewardedAd? = null
    private var adCallback: MediationRewardedAdCallback? = null

    fun loadAd() {
        val placementId = AdmobUtils.parsePlacementId(configuration)
        // Check valid placement id
        if (TextUtils.isEmpty(placementId)) {
            // A null or an empty id fails here with code 101 before any request is made.
            val error = AdmobUtils.createError(101, "Failed to load rewarded ad from Admob. Missing or invalid Placement ID.")
            Log.e(AdmobUtils.LOG_TAG, error.toString())
            loadCallback.onFailure(error)
            return
        }
        RewardedAd.load(configuration.context, placementId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                Log.d(AdmobUtils.LOG_TAG, "Ad was loaded.")
                // The loader is set as the full-screen callback before onSuccess, so it already
                // receives events when the ad is first shown.
                ad.fullScreenContentCallback = this@RewardedAdLoader
                // adCallback is null until onSuccess returns, so events arriving before then are
                // dropped by the safe calls.
                rewardedAd = ad
                // Forward the loaded ad to the provided ad load callback.
                adCallback = loadCallback.onSuccess(this@RewardedAdLoader)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // Mediated platform has failed to load an ad.
                Log.d(AdmobUtils.LOG_TAG, error.toString())
                // The SDK's LoadAdError is forwarded unchanged, with its original code and
                // message.
                loadCallback.onFailure(error)
            }
        })
    }

    override fun showAd(context: Context) {
        // The context must be an Activity or the cast throws. With no loaded ad the call is
        // skipped and no reward can fire.
        rewardedAd?.show(context as Activity) { reward ->
            Log.d(AdmobUtils.LOG_TAG, "User earned the reward.")
            // The earned RewardItem is passed on as it is; this fires from the show listener, not
            // from the full-screen callback.
            adCallback?.onUserEarnedReward(reward)
        }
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
