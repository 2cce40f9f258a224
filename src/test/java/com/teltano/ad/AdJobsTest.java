/*
 * Parameterized Robolectric tests that run each ad job the game asks for through SugarAds, once
 * for mediation platform 0 and once for platform 1. AdTests.start passes the platform to the app
 * as the ad_md_style remote-config entry. reset runs before and after every test, so process-wide
 * SDK state, remote config and recorded game calls begin empty. Results are checked in three ways:
 * SugarAds queries, the callbacks into the game counted from GameConsole.calls, and log lines
 * found by AdTests.logged. idle advances the main looper's clock, and that is how delayed ad
 * callbacks and timers get to run.
 */
package com.teltano.ad;

import static com.teltano.ad.AdTests.count;
import static com.teltano.ad.AdTests.get;
import static com.teltano.ad.AdTests.idle;
import static com.teltano.ad.AdTests.logged;
import static com.teltano.ad.AdTests.timesLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsdk.admob.ConsentDialog;
import com.adsdk.admob.PrivacyDialog;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.mrec.MrecAdListener;
import com.adsdk.android.ads.mrec.OxMrecAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.StandInAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltano.sugar.Utils;
import com.union.game.AppActivity;
import com.union.game.R;
import com.union.game.console.GameConsole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The ad jobs from the game's calls, on AppLovin MAX (0) and Google Mobile Ads (1). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * The runner builds one instance per parameter row, so each test method runs once for each
     * platform.
     */
    private final int platform;

    public AdJobsTest(int platform) {
        this.platform = platform;
    }

    /**
     * The name puts the platform into each test's display name, for example "ad_md_style=0".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "ad_md_style={0}")
    public static Collection<Object[]> platforms() {
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    /**
     * Running reset both before and after keeps statics left by this class from leaking into other
     * test classes.
     */
    @Before
    @After
    public void reset() throws Exception {
        AdTests.reset();
    }

    @Test
    public void startAndConsent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The GDPR flag must be stored before the start, so that the SDK holds back ads until the
        // user chooses.
        AdTests.subjectToGdpr();
        AdTests.start(platform);
        assertTrue(SugarAds.isAdSdkInited());
        assertEquals(platform, OxAdSdkManager.getInstance().getMediationPlatform(app));
        assertTrue(SugarAds.isSubjectToGDPR());
        assertTrue(SugarAds.getAdDebugInfo().startsWith("Banner Loaded:0")); // no ad before the user's choice

        SugarAds.enableShowGdpr();
        // The cast checks that enableShowGdpr opened a PrivacyDialog.
        PrivacyDialog privacy = (PrivacyDialog) ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.oxsdk_consent_privacy_accept).performClick();
        idle(100);
        assertTrue(logged("Unity Ads MetaData commit {gdpr.consent=true}"));
        // Only the MAX path (platform 0) records consent with AppLovin; on platform 1 it stays
        // false.
        assertEquals(platform == 0, AppLovinPrivacySettings.hasUserConsent(app));
        assertTrue(SugarAds.getAdDebugInfo().startsWith("Banner Loaded:1"));

        // With true, the consent dialog itself opens instead of the privacy dialog.
        SugarAds.showGdprDialog(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConsentDialog);
    }

    @Test
    public void banner() throws Exception {
        // Under GDPR, no network banner loads before consent, so the house banner can be seen
        // first.
        AdTests.subjectToGdpr();
        AppActivity activity = AdTests.start(platform).get();
        // The banner object and its views are private, so the test reaches them by reflection
        // through AdTests.get.
        Object banner = get(activity.getAdProvider(), "mBanner");
        SugarAds.showBannerAd();
        View house = (View) get(banner, "mEmbedBanner");
        assertEquals(View.VISIBLE, house.getVisibility()); // no real banner yet: the house banner

        SugarAds.enableShowGdpr();
        ShadowDialog.getLatestDialog().findViewById(R.id.oxsdk_consent_privacy_accept).performClick();
        idle(100);
        ViewGroup container = (ViewGroup) get(banner, "mAdContainer");
        // After consent the house banner is hidden, not removed, and the network banner, the
        // container's first child, is shown.
        assertEquals(View.INVISIBLE, house.getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        // The reported height is a 50 dp banner plus 5 dp, each truncated to int on its own. At a
        // density of 2 that is 100 + 10 = 110 px.
        assertEquals((int) Utils.dp2px(activity, 50) + (int) Utils.dp2px(activity, 5), SugarAds.getBannerHeight());

        SugarAds.hideBannerAd();
        // Hiding sets the network banner to GONE, so it takes up no space.
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
    }

    @Test
    public void interstitial() throws Exception {
        // No GDPR flag here, so the interstitial loads during the start.
        AppActivity activity = AdTests.start(platform).get();
        assertTrue(SugarAds.isAdReady(1));
        AdTests.failLoads(true); // the ad after this one does not load
        SugarAds.showAd(1, "level_end");
        idle(1000);
        // Showing a network interstitial starts FullScreenAdHelperActivity on top of the game.
        assertEquals(FullScreenAdHelperActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The game gets exactly one showing and one closed callback for the show.
        assertEquals(1, count("game <- onInterstitialShowing()"));
        assertEquals(1, count("game <- onInterstitialClosed()"));

        SugarAds.showAd(1, "level_end"); // the house ad stands in
        idle(1000);
        // The house ad gives the game the same pair of callbacks, which makes the counts two.
        assertEquals(2, count("game <- onInterstitialShowing()"));
        assertEquals(2, count("game <- onInterstitialClosed()"));
    }

    @Test
    public void rewarded() throws Exception {
        AdTests.start(platform);
        // Ad type 2 is the rewarded ad.
        assertTrue(SugarAds.isAdReady(2));
        AdTests.failLoads(true);
        SugarAds.showAd(2, "extra_life");
        idle(1000);
        assertTrue(logged("logEvent Ad_Reward ")); // the network's reward reached onUserRewarded
        SugarAds.showAd(2, "extra_life"); // the house ad stands in
        idle(1000);
        // Keeps only the rewarded callbacks, in the order they reached the game.
        List<String> rewardCalls = GameConsole.calls.stream().filter(c -> c.contains("onRewardAd")).collect(Collectors.toList());
        List<String> once = Arrays.asList("game <- onRewardAdStarted()", "game <- onRewardAdShowing()",
                "game <- onRewardAdCompleted()", "game <- onRewardAdClosed()");
        // The first four calls come from the network ad and the rest from the house ad. Each show
        // must give started, showing, completed and closed exactly once, in that order, so the
        // rest must also be exactly four calls.
        assertEquals(once, rewardCalls.subList(0, 4));
        assertEquals(once, rewardCalls.subList(4, rewardCalls.size()));
    }

    @Test
    public void appOpenAd() throws Exception {
        // ad_open 0: AdMobAppOpenAd, 1: AppOpenInterstitial
        String adOpen = "ad_open=" + platform;
        // An interval of 0 lets the very first return from the background show an open ad.
        ActivityController<AppActivity> controller = AdTests.start(platform, adOpen, "ad_open_bg_interval=0");
        AdTests.background(controller, 1000);
        assertEquals(1, count("game <- onOpenAdShowing()"));
        assertEquals(1, count("game <- onOpenAdClosed()"));

        GameConsole.state.put("canShowOpenAd", "6"); // the game's reason not to show one
        // The game's refusal blocks this return.
        AdTests.background(controller, 1000);
        GameConsole.state.remove("canShowOpenAd");
        // remoteConfig replaces the whole file, so ad_md_style is written again to keep the same
        // platform.
        AdTests.remoteConfig(adOpen, "ad_md_style=" + platform, "ad_open_bg_interval=3600");
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // With a one-hour interval, coming back after one second shows nothing, so the showing
        // count stays at one.
        AdTests.background(controller, 1000);
        assertEquals(1, count("game <- onOpenAdShowing()"));
        // The test expects exactly one Ad_Open_restricted event with state adinterval and one with
        // state shortinterval.
        assertEquals(1, count("game <- reportSNEventWithParams(Ad_Open_restricted, {\"state\":\"adinterval\"})"));
        assertEquals(1, count("game <- reportSNEventWithParams(Ad_Open_restricted, {\"state\":\"shortinterval\"})"));
    }

    @Test
    public void mrecAndNative() throws Exception {
        // Both networks report the same revenue: 2000 micros is 2000 / 1,000,000 = 0.002.
        MaxAd.setTestRevenue(0.002);
        StandInAd.setTestValueMicros(2000);
        AppActivity activity = AdTests.start(platform).get();
        FrameLayout mrecBox = new FrameLayout(activity);
        FrameLayout nativeBox = new FrameLayout(activity);
        // The boxes are attached to the activity's root layout, so ads shown in them can become
        // visible.
        activity.getRootLayout().addView(mrecBox);
        activity.getRootLayout().addView(nativeBox);

        OxMrecAdHelper mrec = OxMrecAdHelper.createAd(activity, "mrec-unit");
        mrec.loadAd();
        idle(100);
        assertTrue(mrec.isReady());
        mrec.showAd(mrecBox, "home");
        assertEquals(View.VISIBLE, mrecBox.getChildAt(0).getVisibility());
        // The two platforms log the format in different case.
        assertTrue(logged(platform == 0 ? "adformat=MREC" : "adformat=mrec"));
        List<String> seen = new ArrayList<>();
        // The listener is set only after the first load, so it sees only later loads.
        mrec.setAdListener(new MrecAdListener() {
            @Override
            public void onAdLoaded() {
                seen.add("mrec loaded");
            }
        });
        View replaced = mrecBox.getChildAt(0);
        mrec.loadAd(); // a reload releases the view it replaces: that view reports no more loads
        idle(100);
        // The view that was replaced is made to load on its own; the single "mrec loaded" entry
        // shows only the helper's reload reached the listener.
        if (replaced instanceof MaxAdView) ((MaxAdView) replaced).loadAd();
        else ((AdView) replaced).loadAd(new AdRequest.Builder().build());
        idle(100);
        assertEquals(Arrays.asList("mrec loaded"), seen);
        seen.clear();

        OxNativeAdHelper nativeAd = OxNativeAdHelper.createAd(activity, "native-unit");
        // The binder tells the native helper which view ids in the layout take the title, body,
        // icon, media, action, advertiser and options.
        nativeAd.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.oxsdk_native_ad)
                .setTitleId(R.id.oxsdk_native_title).setBodyId(R.id.oxsdk_native_body).setIconId(R.id.oxsdk_native_icon)
                .setMediaId(R.id.oxsdk_native_media).setActionId(R.id.oxsdk_native_action)
                .setAdvertiserId(R.id.oxsdk_native_advertiser).setOptionViewId(R.id.oxsdk_native_options).build());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdDisplayed() {
                seen.add("native displayed");
            }
        });
        nativeAd.loadAd();
        idle(100);
        assertTrue(nativeAd.isReady());
        nativeAd.showAd(nativeBox, "home");
        idle(100);
        // The title being shown confirms that the layout was inflated into the box and bound.
        assertTrue(nativeBox.findViewById(R.id.oxsdk_native_title).isShown());
        assertEquals(Arrays.asList("native displayed"), seen);
        assertTrue(logged(platform == 0 ? "adformat=NATIVE" : "adformat=native"));
        nativeAd.hideAd();
        AdTests.failLoads(true);
        nativeAd.loadAd(); // MAX releases the shown ad for the reload, which fails; AdMob keeps its ad
        idle(100);
        nativeAd.showAd(nativeBox, "home");
        // Only platform 1 still has an ad to show after the failed reload.
        assertEquals(platform == 1, nativeBox.findViewById(R.id.oxsdk_native_title).isShown());
        nativeAd.destroyAd();
        // Once destroyed, the helper reports no ad ready.
        assertFalse(nativeAd.isReady());
    }

    @Test
    public void revenue() throws Exception {
        // Each impression earns 0.006 on either platform.
        MaxAd.setTestRevenue(0.006);
        StandInAd.setTestValueMicros(6000);
        // The game returns the Adjust token "top30" for this event key; the Adjust line checked
        // later carries it.
        GameConsole.state.put("getAdjustEventToken.AdLTV_OneDay_Top30Percent", "top30");
        AdTests.start(platform, "ad_ltv_top30=0.01", "total_ads_revenue_m_threshold=0.01",
                "ad_events_for_ua={\"repeat\":[{\"name\":\"ua_ad_revenue\",\"value\":0.01}]}");
        // the banner has earned 0.006
        SugarAds.setGameLevel(7);
        // The interstitial adds another 0.006 to the banner's 0.006, making 0.012, which crosses
        // the 0.01 thresholds set above.
        SugarAds.showAd(1, "level_end");
        idle(1000);
        assertTrue(GameConsole.calls.stream().anyMatch(c -> c.startsWith("game <- reportSNEventWithParams(Ad_Impression_Revenue")
                && c.contains("\"placement\":\"level_end\",\"revenue\":0.006")));
        // The level set through SugarAds goes out with the revenue logging as core_level.
        assertTrue(logged("core_level=7"));
        // The trailing space makes each event match only a log line with that exact name.
        for (String event : new String[] {"AdLTV_OneDay_Top30Percent", "Total_Ads_Revenue_001", "Total_Ads_Revenue_m", "ua_ad_revenue", "total_revenue"}) {
            assertTrue(event, logged("logEvent " + event + " "));
        }
        assertTrue(logged("Adjust trackEvent token=top30 "));
        // one ad_impression an impression, logged by the game layer that reports ARO
        long impressions = timesLogged("logEvent Ad_Impression_Revenue ");
        assertTrue(impressions > 0);
        assertEquals(impressions, timesLogged("logEvent ad_impression "));
        // The lifetime value sums both impressions: 0.006 + 0.006 = 0.012.
        assertEquals(0.012, SugarAds.getAdLTV(), 1e-9);
        assertEquals(1, SugarAds.getAdTop30Count());
    }
}
