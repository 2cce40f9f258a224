/*
 * Robolectric tests that drive AdmobMediationAdapter through MediationHost, which appends one line
 * per callback to the static MediationHost.calls. Each test compares that exact ordered list.
 * setUp starts the adapter by class name with placementId unit-1 and turns on test clicks, so
 * showing an ad also yields click reports. tearDown turns both static switches off so they can't
 * carry into other tests.
 */
package com.adsdk.customadapters.admob.admob2admob;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.ads.StandInAd;
import com.google.android.gms.ads.mediation.Adapter;
import com.union.game.host.MediationHost;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobMediationAdapterTest {
    /**
     * The adapter's package, expected as the error domain of the adapter's own failures.
     */
    private static final String DOMAIN = "com.adsdk.customadapters.admob.admob2admob";
    private Activity activity;
    private Adapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared before start so the list holds only the lines the first test expects.
        MediationHost.calls.clear();
        adapter = MediationHost.start(activity, AdmobMediationAdapter.class.getName(), "{\"placementId\":\"unit-1\"}");
        StandInAd.setTestClicks(true);
    }

    @After
    public void tearDown() {
        StandInAd.setTestClicks(false);
        StandInAd.setTestLoadFails(false);
    }

    /**
     * Clears the shared list so it holds only this load and show; the returned list is that same
     * static list.
     */
    private List<String> loadAndShow(String format, String parameter) {
        MediationHost.calls.clear();
        MediationHost.show(MediationHost.load(activity, adapter, format, parameter), activity);
        return MediationHost.calls;
    }

    @Test
    public void createdByClassNameAndInitialized() {
        // Start reports the adapter class with its version and SDK version, then initialization
        // success.
        assertEquals(List.of("adapter: " + AdmobMediationAdapter.class.getName() + " 0.0.0, SDK 0.0.0",
                "initialize: onInitializationSucceeded"), MediationHost.calls);
    }

    @Test
    public void bannerLoadsAndReportsImpressionAndClick() {
        assertEquals(List.of("banner: onSuccess AdmobBannerAdapter", "banner: reportAdImpression",
                "banner: reportAdClicked"), loadAndShow("banner", "{\"placementId\":\"unit-1\"}"));
    }

    @Test
    public void interstitialLoadsShowsAndReportsToItsCallback() {
        assertEquals(List.of("interstitial: onSuccess InterstitialAdLoader", "interstitial: onAdOpened",
                "interstitial: reportAdImpression", "interstitial: reportAdClicked", "interstitial: onAdClosed"),
                loadAndShow("interstitial", "{\"placementId\":\"unit-1\"}"));
    }

    @Test
    public void rewardedLoadsShowsAndEarnsTheReward() {
        assertEquals(List.of("rewarded: onSuccess RewardedAdLoader", "rewarded: onAdOpened",
                "rewarded: reportAdImpression", "rewarded: reportAdClicked", "rewarded: onUserEarnedReward 1",
                "rewarded: onAdClosed"), loadAndShow("rewarded", "{\"placementId\":\"unit-1\"}"));
    }

    @Test
    public void nativeLoadsAsAMappedAd() {
        // For native, show adds no lines after onSuccess.
        assertEquals(List.of("native: onSuccess AdmobNativeAdMapper"), loadAndShow("native", "{\"placementId\":\"unit-1\"}"));
    }

    @Test
    public void missingOrBadPlacementIdFailsEveryFormatWith101() {
        // null, a JSON object without the placementId key, and text that isn't JSON each fail
        // every format at load with 101 and DOMAIN, and show adds no lines.
        for (String parameter : new String[]{null, "{\"placement\":\"unit-1\"}", "unit-1"}) {
            for (String format : MediationHost.FORMATS) {
                assertEquals(List.of(format + ": onFailure 101 " + DOMAIN), loadAndShow(format, parameter));
            }
        }
    }

    @Test
    public void noFillIsPassedOn() {
        // Load failures from the Google ads side come through unchanged as code 3 in
        // com.google.android.gms.ads.
        StandInAd.setTestLoadFails(true);
        for (String format : MediationHost.FORMATS) {
            assertEquals(List.of(format + ": onFailure 3 com.google.android.gms.ads"),
                    loadAndShow(format, "{\"placementId\":\"unit-1\"}"));
        }
        // Also reset in tearDown, which runs even when an assertion above fails.
        StandInAd.setTestLoadFails(false);
    }
}
