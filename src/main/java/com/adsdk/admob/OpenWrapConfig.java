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
        setStoreUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public static void setBannerTestMode(MaxAdView mMaxAdView, boolean isTestMode) {
        applyBannerTestMode(mMaxAdView, isTestMode);
    }

    public static void setStoreUrl(final String storeUrl) {
        final POBApplicationInfo applicationInfo = new POBApplicationInfo();
        try {
            applicationInfo.setStoreURL(new URL(storeUrl));
        } catch (MalformedURLException ignored) {
        }
        // Set Application related data.
        OpenWrapSDK.setApplicationInfo(applicationInfo);
    }

    public static void applyBannerTestMode(final MaxAdView mMaxAdView,
            boolean pm_test_mode){
        mMaxAdView.setLocalExtraParameter("pm_test_mode", pm_test_mode);
        mMaxAdView.setLocalExtraParameter("pm_enable_response_debugging", pm_test_mode);
    }

    public static void applyInterstitialTestMode(final MaxInterstitialAd mInterstitialAd,
                                             boolean pm_test_mode){
        mInterstitialAd.setLocalExtraParameter("pm_test_mode", pm_test_mode);
        mInterstitialAd.setLocalExtraParameter("pm_enable_response_debugging", pm_test_mode);
    }

    public static void applyRewardedTestMode(final MaxRewardedAd mRewardedAd,
                                             boolean pm_test_mode){
        mRewardedAd.setLocalExtraParameter("pm_test_mode", pm_test_mode);
        mRewardedAd.setLocalExtraParameter("pm_enable_response_debugging", pm_test_mode);
    }
}
