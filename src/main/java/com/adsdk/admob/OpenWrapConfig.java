/*
 * Configures PubMatic OpenWrap. It registers the app's Play Store URL as application info, and it
 * switches test mode and response debugging on MAX banner, interstitial and rewarded ads by
 * setting local extra parameters. Each test-mode helper sets both parameters to the same flag.
 */
package com.adsdk.admob;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.models.POBApplicationInfo;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class OpenWrapConfig {
    /**
     * Calling this method will set Google play store  url based on application package.
     */
    public static void setPlayStoreUrl(final Context context) {
        // The URL is built from the package name, so each app gets its own store page link without
        // extra configuration.
        setStoreUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public static void setBannerTestMode(MaxAdView adView, boolean isTestMode) {
        // This only delegates to applyBannerTestMode. The interstitial and rewarded variants have
        // no such wrapper and are called directly.
        applyBannerTestMode(adView, isTestMode);
    }

    public static void setStoreUrl(final String storeUrl) {
        final POBApplicationInfo applicationInfo = new POBApplicationInfo();
        try {
            // A malformed URL leaves the store URL unset, but the application info is still passed
            // to OpenWrapSDK.
            applicationInfo.setStoreURL(new URL(storeUrl));
        } catch (MalformedURLException ignored) {
        }
        // Set Application related data.
        OpenWrapSDK.setApplicationInfo(applicationInfo);
    }

    public static void applyBannerTestMode(final MaxAdView adView,
            boolean isTestMode){
        adView.setLocalExtraParameter("pm_test_mode", isTestMode);
        adView.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }

    public static void applyInterstitialTestMode(final MaxInterstitialAd interstitialAd,
                                             boolean isTestMode){
        interstitialAd.setLocalExtraParameter("pm_test_mode", isTestMode);
        interstitialAd.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }

    public static void applyRewardedTestMode(final MaxRewardedAd rewardedAd,
                                             boolean isTestMode){
        rewardedAd.setLocalExtraParameter("pm_test_mode", isTestMode);
        rewardedAd.setLocalExtraParameter("pm_enable_response_debugging", isTestMode);
    }
}
