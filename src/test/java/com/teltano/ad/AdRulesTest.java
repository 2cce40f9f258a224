/*
 * Robolectric tests of single rules, mostly on mediation platform 0. Each test starts the app with
 * AdTests.start, then drives a helper or tracker directly or reaches its private fields through
 * AdTests.get. Time limits are checked by advancing the main looper in steps that land just before
 * and just after a deadline. For example, 9900 ms and then 200 ms more brackets a ten-second
 * limit. reset runs before and after each test.
 */
package com.teltano.ad;

import static com.teltano.ad.AdTests.count;
import static com.teltano.ad.AdTests.get;
import static com.teltano.ad.AdTests.idle;
import static com.teltano.ad.AdTests.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.adsdk.admob.AdLtvTracker;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.ApsHelper;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.interstitial.AdMobInterstitialHelper;
import com.adsdk.android.ads.interstitial.MaxInterstitialHelper;
import com.adsdk.android.ads.rewarded.AdMobRewardedAdHelper;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.MaxRewardedAdWrapper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;
import com.adsdk.admob.BaseAdController;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.union.game.AppActivity;
import com.union.game.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The rules the ad jobs rest on: revenue tiers, LTV, retries, the no-impression watchdog, consent, keywords and APS. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    @Before
    @After
    public void reset() throws Exception {
        AdTests.reset();
    }

    @Test
    public void dailyLtvTiersOncePerDayAndLifetimeValue() throws Exception {
        // Two tiers: 0.05 for the top 10 percent and 0.01 for the top 60 percent.
        Context context = AdTests.start(0, "ad_ltv_top10=0.05", "ad_ltv_top60=0.01").get();
        for (int i = 0; i < 3; i++) {
            AdRevenueTracker.trackIaaValue(context, 20_000); // 0.02, 0.04, 0.06 USD today
        }
        SharedPreferences prefs = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        // Moving the stored last time back 86,400,000 ms, one day, makes the next call count as a
        // new day.
        prefs.edit().putLong("pref_iaa_last_time", prefs.getLong("pref_iaa_last_time", 0) - 86_400_000L).commit();
        AdRevenueTracker.trackIaaValue(context, 20_000); // the next day starts over
        // Day one reached 0.06, which crosses both tiers. Day two reached only 0.02, which crosses
        // the 0.01 tier again but not 0.05. So the top-60 event is sent twice and the top-10 event
        // once.
        assertEquals(2, tierEvents("AdLTV_OneDay_Top60Percent"));
        assertEquals(1, tierEvents("AdLTV_OneDay_Top10Percent"));

        for (int i = 0; i < 3; i++) {
            AdLtvTracker.addLtv(0.1);
        }
        // A negative amount leaves the total at 0.3.
        AdLtvTracker.addLtv(-1);
        assertEquals(0.3, SugarAds.getAdLTV(), 0);
    }

    @Test
    public void failedLoadsRetryWithBackoffAndDestroyingOneAdKeepsTheOthersRetries() throws Exception {
        AppActivity activity = AdTests.start(0).get();
        AdTests.failLoads(true);
        // Two MAX helpers and two AdMob helpers, all loading while failures are on.
        BaseAdController[] ads = {new MaxInterstitialHelper(activity, "i"), new MaxRewardedAdWrapper(activity, "r"),
                new AdMobInterstitialHelper(activity, "i"), new AdMobRewardedAdHelper(activity, "r")};
        for (BaseAdController ad : ads) {
            ad.loadAd();
        }
        idle(2100); // the first retries fail too; the next come 4 s later
        AdTests.failLoads(false);
        ((MaxRewardedAdWrapper) ads[1]).destroyAd();
        // 2100 + 3800 = 5900 ms after the loads, the second retry has not come yet.
        idle(3800);
        assertFalse(ads[0].isReady());
        // At 6200 ms the surviving ads are ready, so that retry falls between 5.9 s and 6.2 s.
        idle(300);
        assertTrue(ads[0].isReady() && ads[2].isReady() && ads[3].isReady());
        // The destroyed ad did not retry.
        assertFalse(ads[1].isReady());

        ads[1].loadAd(); // a destroyed ad loads again
        idle(100);
        assertTrue(ads[1].isReady());
    }

    @Test
    public void anAdWithoutImpressionFailsAfterTenSeconds() throws Exception {
        AppActivity activity = AdTests.start(0).get();
        // The path provider → mRewarded → mRewardedAd reaches the MAX wrapper behind the game's
        // rewarded slot.
        MaxRewardedAdWrapper ad = (MaxRewardedAdWrapper) get(get(activity.getAdProvider(), "mRewarded"), "mRewardedAd");
        SugarAds.showAd(2, "extra_life");
        ad.rewardedAd.destroy(); // the network never shows it
        // At 9.9 s the game has not yet been told the ad failed.
        idle(9900);
        assertEquals(0, count("game <- onRewardAdFailed()"));
        // At 10.1 s it gets exactly one failure.
        idle(200);
        assertEquals(1, count("game <- onRewardAdFailed()"));
        boolean finished = false; // the helper activity under the ad is finished
        // Drains every started intent; one of them must carry is_finish = true.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            finished |= started.getBooleanExtra("is_finish", false);
        }
        assertTrue(finished);
    }

    @Test
    public void aLaterConsentChoiceReachesTheNetworks() throws Exception {
        AdTests.subjectToGdpr();
        AppActivity activity = AdTests.start(0).get();
        SugarAds.enableShowGdpr();
        // "More" leads from the privacy dialog to the consent dialog with its checkbox.
        ShadowDialog.getLatestDialog().findViewById(R.id.oxsdk_consent_privacy_more).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        ((CheckBox) consent.findViewById(R.id.oxsdk_consent_cb)).setChecked(false);
        consent.findViewById(R.id.oxsdk_consent_back).performClick(); // saves "no", back to the privacy dialog
        idle(100);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(SugarAds.getAdDebugInfo().startsWith("Banner Loaded:0")); // still no ads: the dialog is open

        // Accepting on the privacy dialog overrides the earlier "no", and ads then load.
        ShadowDialog.getLatestDialog().findViewById(R.id.oxsdk_consent_privacy_accept).performClick();
        idle(100);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(logged("Unity Ads MetaData commit {gdpr.consent=true}"));
        assertTrue(SugarAds.getAdDebugInfo().startsWith("Banner Loaded:1"));
    }

    @Test
    public void keywordsApsAndOpenWrapOnMax() throws Exception {
        // depth_user_level is 5, and the game level set next is also 5; the test expects
        // DepthUser:true among the keywords.
        AppActivity activity = AdTests.start(0, "depth_user_level=5", "ad_keywords=puzzle").get();
        SugarAds.setGameLevel(5);
        // Debug is on before the load; the test expects pm_test_mode TRUE in the ad's local
        // parameters.
        OxAdSdkManager.getInstance().enableDebug(true);
        MaxInterstitialHelper ad = new MaxInterstitialHelper(activity, "i");
        ad.loadAd();
        idle(300);
        // Reads the keywords list from AppLovin's targeting data by reflection.
        List<?> keywords = (List<?>) get(AppLovinSdk.getInstance(activity).getTargetingData(), "keywords");
        assertTrue(keywords.contains("puzzle") && keywords.contains("DepthUser:true"));
        // The interstitial's local parameters must hold an amazon_ad_response.
        Map<?, ?> local = (Map<?, ?>) get(ad.interstitialAd, "localExtraParameters");
        assertTrue(local.get("amazon_ad_response") != null && Boolean.TRUE.equals(local.get("pm_test_mode")));
        assertTrue(ad.isReady());

        SugarAds.showAdDebugUI();
        assertTrue(logged("AppLovin mediation debugger requested"));

        // Without an APS app id in the manifest, APS stays off.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.remove("aps.appid");
        // getAppId gives null once the manifest has no aps.appid entry.
        assertNull(ApsHelper.getAppId(activity));
    }

    @Test
    public void aRewardedAdClosedBeforeItsVideoStartedGivesNoFallbackReward() throws Exception {
        AppActivity activity = AdTests.start(0).get();
        MaxRewardedAdWrapper ad = new MaxRewardedAdWrapper(activity, "r");
        List<AdReward> rewards = new ArrayList<>();
        ad.setAdListener(new RewardedAdListener() {
            @Override
            public void onUserRewarded(AdReward reward) {
                rewards.add(reward);
            }
        });
        ad.loadAd();
        idle(15_000);
        // The network listener is taken from the rewarded ad, so the test can send MAX callbacks
        // itself.
        MaxRewardedAdListener network = (MaxRewardedAdListener) get(ad.rewardedAd, "listener");
        MaxAd shown = new MaxAd("r", MaxAdFormat.REWARDED, null);
        // Hidden before its video started: no reward is given.
        network.onAdHidden(shown);
        assertTrue(rewards.isEmpty());
        network.onRewardedVideoStarted(shown);
        // The video plays 15 s before it is hidden.
        idle(15_000);
        network.onAdHidden(shown); // watched for 15 s without the network's reward
        // Exactly one reward comes from that view, with no reward from the network.
        assertEquals(1, rewards.size());
    }

    @Test
    public void aConfigBuiltFromAMapReadsItsNumbersAndFlags() {
        // Values given as strings in the map are read back as an int and a boolean.
        AdConfig config = new AdConfig(Map.of(AdConfig.BOTTOM_MARGIN, "20", AdConfig.REPORT_ARO, "true"));
        assertEquals(20, config.getInt(AdConfig.BOTTOM_MARGIN));
        assertTrue(config.getBool(AdConfig.REPORT_ARO));
        // putInt replaces the value taken from the map.
        config.putInt(AdConfig.BOTTOM_MARGIN, 8);
        assertEquals(8, config.getInt(AdConfig.BOTTOM_MARGIN));
    }

    private static long tierEvents(String event) {
        // The trailing space keeps one event name from matching a longer name that starts the same
        // way.
        return ShadowLog.getLogsForTag("StandIn").stream().filter(log -> log.msg.startsWith("FirebaseAnalytics logEvent " + event + " ")).count();
    }
}
