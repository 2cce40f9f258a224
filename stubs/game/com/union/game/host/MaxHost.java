// Stands for the host app's AppLovin MAX, which mediates to Moloco through MolocoMediationAdapter: it creates the adapter,
// asks it for an interstitial, a rewarded and a native ad with the bid responses its auction won, shows the native ad's
// assets and prints each listener callback. The ads' trackers go to a local server. Run under Robolectric:
//   mvn -q test-compile exec:java -Dexec.mainClass=com.union.game.host.MaxHost
package com.union.game.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MolocoMediationAdapter;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.moloco.sdk.MolocoTestSupportKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxHost {
    private final List<String> callbacks = new ArrayList<>();
    private MaxNativeAd nativeAd;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Request.method(MaxHost.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MockWebServer trackers = MolocoTestSupportKt.trackerServer(0);
        String base = trackers.url("/").toString().replaceAll("/$", "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MolocoMediationAdapter adapter = new MolocoMediationAdapter(AppLovinSdk.getInstance(activity));
        String vast = MolocoTestSupportKt.bidResponse(MolocoTestSupportKt.vast(base));

        adapter.loadInterstitialAd(parameters("moloco-interstitial", vast), activity, interstitialListener);
        await(1);
        adapter.loadRewardedAd(parameters("moloco-rewarded", vast), activity, rewardedListener);
        await(2);
        adapter.loadNativeAd(parameters("moloco-native", MolocoTestSupportKt.bidResponse(MolocoTestSupportKt.nativeAdm(base, base + "/main.png", null))), activity, nativeListener);
        await(3);
        System.out.println("  native ad: " + nativeAd.getTitle() + " / " + nativeAd.getAdvertiser() + " / " + nativeAd.getBody()
                + " / " + nativeAd.getCallToAction() + " / " + nativeAd.getStarRating() + " stars / icon " + nativeAd.getIcon().getUri());
        // MAX has put the native ad on screen; the user taps its call to action.
        View cta = new View(activity);
        nativeAd.prepareForInteraction(Collections.singletonList(cta), new FrameLayout(activity));
        await(4);
        cta.performClick();
        await(5);
        adapter.loadInterstitialAd(parameters("", vast), activity, interstitialListener);
        await(6);
        for (RecordedRequest request; (request = trackers.takeRequest(1, TimeUnit.SECONDS)) != null; ) {
            System.out.println("tracker <- " + request.getPath());
        }
        trackers.shutdown();
    }

    private void await(int count) {
        MolocoTestSupportKt.idleUntil(() -> callbacks.size() >= count);
    }

    private static MaxAdapterResponseParameters parameters(String placementId, String bidResponse) {
        return new MaxAdapterResponseParameters() {
            @Override
            public String getThirdPartyAdPlacementId() {
                return placementId;
            }

            @Override
            public String getBidResponse() {
                return bidResponse;
            }

            // Every load here gets the same server parameters, a new bundle holding only the
            // template name, whereas AppLovin MAX passes the parameters set up for the network on
            // each ad unit.
            @Override
            public Bundle getServerParameters() {
                Bundle bundle = new Bundle();
                bundle.putString("template", "medium_template_1");
                return bundle;
            }
        };
    }

    private void print(String callback) {
        System.out.println("MAX <- " + callback);
        callbacks.add(callback);
    }

    private final MaxInterstitialAdapterListener interstitialListener = new MaxInterstitialAdapterListener() {
        @Override
        public void onInterstitialAdLoaded() {
            print("onInterstitialAdLoaded()");
        }

        @Override
        public void onInterstitialAdLoadFailed(MaxAdapterError error) {
            print("onInterstitialAdLoadFailed(" + error + ")");
        }
    };

    private final MaxRewardedAdapterListener rewardedListener = new MaxRewardedAdapterListener() {
        @Override
        public void onRewardedAdLoaded() {
            print("onRewardedAdLoaded()");
        }

        @Override
        public void onRewardedAdLoadFailed(MaxAdapterError error) {
            print("onRewardedAdLoadFailed(" + error + ")");
        }
    };

    private final MaxNativeAdAdapterListener nativeListener = new MaxNativeAdAdapterListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAd ad, Bundle extraInfo) {
            nativeAd = ad;
            print("onNativeAdLoaded(" + ad.getTitle() + ")");
        }

        @Override
        public void onNativeAdLoadFailed(MaxAdapterError error) {
            print("onNativeAdLoadFailed(" + error + ")");
        }

        @Override
        public void onNativeAdDisplayed(Bundle extraInfo) {
            print("onNativeAdDisplayed()");
        }

        @Override
        public void onNativeAdClicked() {
            print("onNativeAdClicked()");
        }
    };
}
