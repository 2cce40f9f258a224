/*
 * Ad provider built on OxAdSdkManager that owns the banner, interstitial and rewarded helpers and
 * routes show, readiness and banner calls to them. Remote config completion calls initializeAds,
 * which runs once and starts, in parallel, SDK initialization, the consent check and the revenue
 * event callback. startLoadAd begins loading only after both the SDK-ready callback and a settled
 * consent result, and only once, so the two callbacks can arrive in either order. A consent dialog
 * is held back until enableShowGdpr allows it. Revenue events from the SDK go to Firebase, Adjust
 * and Sugar reporting, depending on AdConfig flags, and ad unit ids are chosen per mediation
 * platform.
 */
package com.teltano.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.OxAdjustTokens;
import com.adsdk.android.ads.constants.CountedEvents;
import com.adsdk.android.ads.constants.Platform;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.google.android.gms.ads.MobileAds;
import com.teltano.sugar.AdjustUtils;
import com.teltano.sugar.FirebaseUtils;
import com.teltano.sugar.RemoteConfigListener;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of OxAd
 */
public class OxAdProvider extends AdProvider implements RemoteConfigListener {
    static final String TAG = "OxAd";
    private static void debug(String message) {
    }

    public static final String CONFIG_MEDIATION_PLATFORM = "ad_md_style";

    private OxBanner mBanner;
    private OxInterstitial mInterstitial;
    private OxRewarded mRewarded;

    /**
     * Set only when tempHideBanner hid a visible banner, so cancelTempHideBanner restores just
     * what it hid.
     */
    private boolean mNeedRestoreBanner = false;
    private boolean mInitialized = false;

    /**
     * True when the consent check asked for a dialog before enableShowGdpr was called;
     * enableShowGdpr then shows it.
     */
    private boolean mGdprDialogPending = false;
    private boolean mEnableShowGdprDialog = false;
    /**
     * Guards against the consent callback being delivered more than once.
     */
    private boolean mGdprNotified = false;
    /**
     * static variable, avoid preparing ad before GDPR dialog shows.
     */
    private static boolean mGdprDetermined = false;

    /**
     * Set in the SDK-ready callback; together with the consent flag it gates startLoadAd.
     */
    private boolean mOxsdkInitialized = false;
    /**
     * Set before any loading starts, so later calls to startLoadAd return at once.
     */
    private boolean mAdLoaded = false;

    private final AdConfig mConfig;

    public OxAdProvider(SugarActivity activity, AdConfig config) {
        super(activity);
        mConfig = config;
        mBanner = new OxBanner(this);
        mInterstitial = new OxInterstitial(this);
        mRewarded = new OxRewarded(this);

        activity.setRemoteConfigListener(this);
    }

    /**
     * When showing is allowed, the consent counts as settled either when the dialog closes or, if
     * no dialog was shown, right away; both flags are then cleared, so a later enableShowGdpr
     * won't show it again. Otherwise the request is parked as pending.
     */
    private void doShowGdpr() {
        if (mEnableShowGdprDialog) {
            OxConsentManager consentManager = OxConsentManager.getInstance();
            boolean dialogShown = consentManager.showConsentDialog(getActivity(), false, () -> {
                mGdprDetermined = true;
                startLoadAd();
            });
            if (!dialogShown) {
                mGdprDetermined = true;
                startLoadAd();
            }
            mGdprDialogPending = false;
            mEnableShowGdprDialog = false;
        } else {
            mGdprDialogPending = true;
        }
    }

    public static boolean isAdmobMediation(Context context) {
        if (OxAdSdkManager.getInstance().getMediationPlatform(context) == Platform.ADMOB) {
            return true;
        }
        return false;
    }

    private boolean isMaxMediation() {
        SugarActivity context = getActivity();
        if (OxAdSdkManager.getInstance().getMediationPlatform(context) == Platform.MAX) {
            return true;
        }
        return false;
    }

    /**
     * The impression fields are sent as one JSON string to both Sugar sinks; a missing revenue key
     * reads as 0.0, the Bundle default.
     */
    private void reportAdImpression(@Nullable final Bundle extras) {
        if (extras == null) {
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("adformat", extras.getString("adformat"));
            params.put("placement", extras.getString("placement"));
            params.put("revenue", extras.getDouble("revenue"));
            params.put("ad_platform", extras.getString("ad_platform"));
            params.put("networkName", extras.getString("networkName"));

            String data = params.toString();
            Sugar.reportSNEventWithParams("Ad_Impression_Revenue", data);
            Sugar.onThinkingEvent("Ad_Impression_Revenue", data);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Renames the SDK's keys to the Firebase ad_impression schema (networkName to ad_source,
     * adformat to ad_format, adUnitIdentifier to ad_unit_name) with a fixed USD currency.
     */
    private void reportAroEvent(Bundle revenueData) {
        try {
            Bundle params = new Bundle();
            params.putString("ad_platform", revenueData.getString("ad_platform"));
            params.putString("ad_source", revenueData.getString("networkName"));
            params.putString("ad_format", revenueData.getString("adformat"));
            params.putString("ad_unit_name", revenueData.getString("adUnitIdentifier"));
            params.putDouble("value", revenueData.getDouble("revenue"));
            params.putString("currency", "USD");
            FirebaseUtils.reportEvent("ad_impression", params);
        } catch (Exception e) {
            Log.d(TAG, "report ARO event failed: " + e.getMessage());
        }
    }

    /**
     * This event carries its amount under "value", not "revenue" as the impression events do.
     */
    private void reportTotalRevenue(Bundle revenueData) {
        try {
            JSONObject params = new JSONObject();
            double revenue = revenueData.getDouble("value");
            params.put("currency", "USD");
            params.put("value", revenue);

            Sugar.onFirebaseEvent("total_revenue", params.toString());

            Bundle bundle = new Bundle(2);
            bundle.putString("currency", "USD");
            bundle.putDouble("value", revenue);
            AdjustUtils.reportEvent("total_revenue", bundle);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Drives user-acquisition events from the "ad_events_for_ua" remote JSON: "repeat" entries
     * fire each time accumulated impression revenue crosses their threshold, and "ltv" entries
     * fire once when lifetime ad value reaches theirs. Progress is stored in a SharedPreferences
     * file of the same name, keyed by event name.
     */
    private void reportUaAdEvents(Bundle revenueData) {
        String config = FirebaseUtils.getStringConfig("ad_events_for_ua");
        if (TextUtils.isEmpty(config)) {
            debug("No ad events config for ua");
            return;
        }
        Context context = getActivity();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ad_events_for_ua", Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject(config);
            JSONArray repeat = json.optJSONArray("repeat");
            if (repeat != null && repeat.length() > 0) {
                // Revenue is narrowed to float because the running totals are stored with
                // putFloat.
                double revenue = (float) revenueData.getDouble("revenue");
                for (int i = 0; i < repeat.length(); ++i) {
                    JSONObject item = repeat.optJSONObject(i);
                    if (item != null) {
                        String eventName = item.optString("name");
                        String adjustEventToken = item.optString("token");
                        double accumulatedAdValue = item.optDouble("value");
                        // Non-positive thresholds are skipped; a missing "value" gives NaN, which
                        // passes this check but never satisfies the >= comparison below, so that
                        // event only accumulates.
                        if (accumulatedAdValue <= 0){
                            continue;
                        }
                        if (TextUtils.isEmpty(eventName)) {
                            continue;
                        }
                        double value = prefs.getFloat(eventName, 0);
                        value += revenue;
                        // Example: threshold 0.05, stored 0.03, impression 0.025 gives 0.055,
                        // which is reported with value 0.055 and then reset to 0; an impression of
                        // 0.01 instead stores 0.04.
                        if (value >= accumulatedAdValue) {
                            Bundle params = new Bundle();
                            params.putString("currency", "USD");
                            params.putDouble("value", value);
                            FirebaseUtils.reportEvent(eventName, params);
                            if (!TextUtils.isEmpty(adjustEventToken)) {
                                AdjustUtils.reportEventWithToken(adjustEventToken, null);
                            }
                            value = 0;
                        }
                        debug("accumulated value for " + eventName + " => " + value);
                        prefs.edit().putFloat(eventName, (float) value).apply();
                    }
                }
            }

            JSONArray ltv = json.optJSONArray("ltv");
            if (ltv != null && ltv.length() > 0) {
                // Lifetime value comes from the SDK, not from the summed impressions above.
                double ltValue = getLTV();
                for (int i = 0; i < ltv.length(); ++i) {
                    JSONObject item = ltv.optJSONObject(i);
                    if (item != null) {
                        String eventName = item.optString("name");
                        String adjustEventToken = item.optString("token");
                        double minimumLTValue = item.optDouble("value");
                        if (minimumLTValue <= 0) {
                            continue;
                        }
                        if (TextUtils.isEmpty(eventName)) {
                            continue;
                        }
                        if (ltValue >= minimumLTValue) {
                            // The stored boolean makes each ltv event fire at most once per
                            // install of the preferences.
                            boolean reported = prefs.getBoolean(eventName, false);
                            if (!reported) {
                                Bundle params = new Bundle();
                                params.putString("currency", "USD");
                                params.putDouble("value", ltValue);
                                FirebaseUtils.reportEvent(eventName, params);
                                if (!TextUtils.isEmpty(adjustEventToken)) {
                                    AdjustUtils.reportEventWithToken(adjustEventToken, null);
                                }
                                prefs.edit().putBoolean(eventName, true).apply();
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns unless the SDK is initialized, consent is settled and nothing has loaded yet.
     * Banner, interstitial and the app-open ad load only when ads are enabled, while rewarded ads
     * load in every case.
     */
    private void startLoadAd() {
        if (!mAdLoaded) {
            if (!mOxsdkInitialized || !mGdprDetermined) {
                return;
            }
        } else {
            return;
        }
        mAdLoaded = true;
        debug("startLoadAd");
        if (SugarAds.isAdEnabled()) {
            mBanner.startLoading();
            mInterstitial.startLoadAd();

            OpenAd.initialize(getActivity(), mConfig);
        }
        mRewarded.startLoadAd();
    }

    @Override
    public void cancelTempHideBanner() {
        // The flag is cleared whether or not the banner was restored, so a second call does
        // nothing.
        if (mNeedRestoreBanner) {
            mBanner.show();
        }
        mNeedRestoreBanner = false;
    }

    @Override
    public void enableShowGdpr() {
        mEnableShowGdprDialog = true;
        if (mGdprDialogPending) {
            doShowGdpr();
        }
    }

    @Override
    public String getAdDebugInfo(Activity activity) {
        return mBanner.getAdDebugInfo();
    }

    @Override
    public int getBannerHeight(Activity activity) {
        return mBanner.getHeight();
    }

    /**
     * Id keys follow the SDK's mediation platform: MAX keys for MAX, admob keys for anything else.
     */
    String getBannerId() {
        return isMaxMediation() ?
            mConfig.getString("max_banner")
            :
            mConfig.getString("admob_banner");
    }

    AdConfig getConfig() {
        return mConfig;
    }

    String getInterstitialId() {
        return isMaxMediation() ?
            mConfig.getString("max_interstitial")
            :
            mConfig.getString("admob_interstitial");
    }

    @Override
    public double getLTV() {
        return OxAdSdkManager.getInstance().getLtAdValue();
    }

    int getMediationConfig() {
        int mediationConfig = FirebaseUtils.getIntConfig(CONFIG_MEDIATION_PLATFORM);
        debug("MediationConfig:" + Integer.toString(mediationConfig));

        // Any value other than 1, including a missing config or 2, maps to 0.
        if (mediationConfig != 1) {
            return 0;
        } else {
            return 1;
        }
    }

    String getRewardId() {
        return isMaxMediation() ?
            mConfig.getString("max_reward")
            :
            mConfig.getString("admob_reward");
    }

    @Override
    public int getTop30Count() {
        return OxAdSdkManager.getInstance().getFrequencyOfEvent(CountedEvents.TOP30);
    }

    @Override
    public void hideBanner() {
        mBanner.hide();
        mNeedRestoreBanner = false;
    }

    @Override
    public void initializeAds() {
        // Remote config may fetch more than once; only the first call starts the SDK and consent
        // flows.
        if (mInitialized) {
            debug("initializeAds: already initialized, ignore");
            return;
        }
        mInitialized = true;
        debug("initializeAds");

        SugarActivity activity = getActivity();
        OxAdSdkManager.getInstance().initialize(activity, getMediationConfig(), () -> {
            int user_id = Sugar.getUserId();
            // A user id of 0 or less is treated as absent and not passed to the SDK.
            if (user_id > 0) {
                OxAdSdkManager.getInstance().setUserId(activity, String.valueOf(user_id));
            }
            mOxsdkInitialized = true;
            setMute();
            startLoadAd();
        });


        OxConsentManager consentManager = OxConsentManager.getInstance();
        consentManager.initialize(activity, GDPRTool.GOOGLE_UMP, Sugar.getPrivacyUrl(), shouldShowDialog -> {
            // The first delivered result wins. A dialog request goes through doShowGdpr and may
            // wait for enableShowGdpr; no dialog needed settles consent and tries to start
            // loading.
            if (mGdprNotified) {
                debug("GDPR check result already notified");
                return;
            }
            mGdprNotified = true;
            debug("Consent dialog state: " + shouldShowDialog);
            if (shouldShowDialog) {
                doShowGdpr();
            } else {
                mGdprDetermined = true;
                startLoadAd();
            }
        });

        OxAdSdkManager.getInstance().setAdEventCallback(new AdEventCallback() {
            @Override
            public OxAdjustTokens getAdjustTokens() {
                return new OxAdjustTokens.Builder()
                        .tokenOfTop10(Sugar.getAdjustEventToken("AdLTV_OneDay_Top10Percent"))
                        .tokenOfTop20(Sugar.getAdjustEventToken("AdLTV_OneDay_Top20Percent"))
                        .tokenOfTop30(Sugar.getAdjustEventToken("AdLTV_OneDay_Top30Percent"))
                        .tokenOfTop40(Sugar.getAdjustEventToken("AdLTV_OneDay_Top40Percent"))
                        .tokenOfTop50(Sugar.getAdjustEventToken("AdLTV_OneDay_Top50Percent"))
                        .tokenOfTop60(Sugar.getAdjustEventToken("AdLTV_OneDay_Top60Percent"))
                        .tokenOfAdImpressionRevenue("shittoken")
                        .tokenOfTotalAdsRevenue001("shittoken")
                        .tokenOfTotalAdsRevenueFB(Sugar.getAdjustEventToken("total_ads_revenue_fb"))
                        .tokenOfTotalAdsRevenueM(Sugar.getAdjustEventToken("Total_Ads_Revenue_m"))
                        .tokenOfTotalAdsRevenueN(Sugar.getAdjustEventToken("Total_Ads_Revenue_n"))
                        .build();
            }

            @Override
            public int getDayCountSinceInstall() {
                return SugarAds.getInstalledDays();
            }

            @Override
            public void onTrackEvent(String event, Bundle data) {
                if (data == null) {
                    return;
                }
                if ("Ad_Impression_Revenue".equals(event)) {
                    // UA threshold events run for every impression, while the Firebase
                    // ad_impression and Sugar impression reports are each gated by their own
                    // AdConfig flag.
                    reportUaAdEvents(data);
                    if (mConfig.getBool("reportAro")) {
                        reportAroEvent(data);
                    }
                    if (mConfig.getBool("reportAdImp")) {
                        reportAdImpression(data);
                    }
                }
                if ("Total_Ads_Revenue_001".equals(event)) {
                    // The lifetime value property is updated on every total-revenue event, even
                    // when the report itself is disabled.
                    Sugar.setThinkingUserProperty("lt_ad_value", getLTV());
                    if (mConfig.getBool("reportTotalRv")) {
                        reportTotalRevenue(data);
                    }
                }
            }
        });
    }

    @Override
    public boolean isInitialized() {
        return mOxsdkInitialized;
    }

    @Override
    public boolean isReady(int adType) {
        // Every non-reward ad type is treated as interstitial.
        if (isRewardAd(adType)) {
            return mRewarded.isReady();
        }
        return mInterstitial.isReady();
    }

    @Override
    public boolean isSubjectToGDPR() {
        return OxConsentManager.getInstance().isSubjectToGDPR();
    }

    @Override
    public void onFirebaseRemoteConfigFetched() {
        // The SDK is told of each fetch, but initializeAds acts only on the first.
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        initializeAds();
    }

    @Override
    public void setGameLevel(int level) {
        OxAdSdkManager.getInstance().setGameLevel(getActivity(), level);
    }

    void setMute() {
        // Mutes through the Google Mobile Ads API under AdMob mediation, otherwise through the
        // SDK.
        if (isAdmobMediation(getActivity())) {
            MobileAds.setAppMuted(true);
        } else {
            OxAdSdkManager.getInstance().setMute(getActivity(), true);
        }
    }

    @Override
    public void show(int adType, String placement) {
        if (isRewardAd(adType)) {
            mRewarded.show(placement);
        } else {
            mInterstitial.show(placement);
        }
    }

    @Override
    public void showBanner() {
        mBanner.show();
    }

    @Override
    public void showDebugUI() {
        OxAdSdkManager.getInstance().showMediationDebugger(getActivity());
    }

    @Override
    public void showGdprDialog(boolean reset) {
        // The empty completion callback means a dialog opened here doesn't touch the consent flags
        // or start loading.
        OxConsentManager.getInstance().showConsentDialog(getActivity(), reset, () -> {
        });
    }

    @Override
    public void tempHideBanner() {
        // A hidden banner isn't marked for restore, so cancelTempHideBanner won't show a banner
        // that hideBanner had hidden.
        if (!mBanner.isShowing()) {
            return;
        }
        mNeedRestoreBanner = true;
        mBanner.hide();
    }

    /**
     * Records a blocked show attempt through the SDK's own Ad_Show event with a fixed limitation
     * reason.
     */
    void trackSdkNotInited(final String adFormat, final String placement) {
        Bundle bundle = new Bundle();
        bundle.putString("AdFormat", adFormat);
        bundle.putString("Placement", placement);
        bundle.putString("Limitation", "AdSDK Not Initialized");
        OxAdSdkManager.getInstance().trackEvent("Ad_Show", bundle);
    }
}
