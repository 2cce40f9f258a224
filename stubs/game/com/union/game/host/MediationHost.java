// Stand-in for what Google Mobile Ads does with a custom-event mediation adapter (the real SDK is
// not served here). Under Robolectric it creates each adapter of ADAPTERS by its class name,
// initializes it, loads a banner, an interstitial, a rewarded and a native ad with the server
// parameter "parameter" set up for its custom event, shows the full-screen ones (the user clicks
// each shown ad once), then loads each format again without a server parameter, which must fail.
// It prints every callback the adapter makes as "format: callback".
// Another adapter joins by one more line in ADAPTERS. RenlaRix's adapter loads from the stand-in servers
// (its ad server, partners' id servers) started here, with a blank banner and native ad put for its placement.
package com.union.game.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.StandInAd;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.renlarix.standin.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationHost {
    /** Adapter class name and the server parameter of its custom event. */
    static final String[][] ADAPTERS = {
            {"com.adsdk.customadapters.admob.admob2admob.AdmobMediationAdapter",
                    "{\"placementId\":\"ca-app-pub-0000000000000000/1000000002\"}"},
            {"com.google.ads.mediation.renlarix.RenlaRixAdapter",
                    "{\"appKey\":\"renlarix-app\",\"placementId\":\"renlarix-placement\"}"},
    };
    public static final String[] FORMATS = {"banner", "interstitial", "rewarded", "native"};
    /** Every callback the adapters made, as printed. */
    public static final List<String> calls = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(MediationHost.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInAd.setTestClicks(true);
        StandInServers renlarix = StandInServers.start();
        renlarix.putAd("banner", "renlarix-placement", "{\"html\":\"<html><body></body></html>\"}");
        renlarix.putAd("native", "renlarix-placement",
                "{\"image\":{\"url\":\"" + renlarix.url("/renlarix/image") + "\",\"width\":1,\"height\":1}}");
        for (String[] entry : ADAPTERS) {
            Adapter adapter = start(activity, entry[0], entry[1]);
            for (String format : FORMATS) {
                show(load(activity, adapter, format, entry[1]), activity);
            }
            for (String format : FORMATS) {
                load(activity, adapter, format, null);
            }
        }
    }

    /** Creates the adapter by its class name and initializes it, as Google Mobile Ads does at start. */
    public static Adapter start(Context context, String className, String parameter) throws Exception {
        Adapter adapter = (Adapter) Class.forName(className).getDeclaredConstructor().newInstance();
        print("adapter: " + className + " " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());
        int printed = calls.size();
        // Each MediationConfiguration here is built from the server parameters alone, while Google
        // Mobile Ads also gives it the ad format it is for.
        adapter.initialize(context, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                print("initialize: onInitializationSucceeded");
            }

            @Override
            public void onInitializationFailed(String error) {
                print("initialize: onInitializationFailed " + error);
            }
        }, List.of(new MediationConfiguration(serverParameters(parameter))));
        idleUntilAnswered(printed);
        return adapter;
    }

    /** Loads one format; parameter null leaves the server parameter out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Printer load(Context context, Adapter adapter, String format, String parameter) {
        int printed = calls.size();
        Bundle server = serverParameters(parameter);
        MediationAdLoadCallback callback = new Printer(format);
        switch (format) {
            case "banner":
                adapter.loadBannerAd(new MediationBannerAdConfiguration(context, server, AdSize.BANNER), callback);
                break;
            case "interstitial":
                adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, server), callback);
                break;
            case "rewarded":
                adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, server), callback);
                break;
            default:
                adapter.loadNativeAd(new MediationNativeAdConfiguration(context, server), callback);
        }
        idleUntilAnswered(printed);
        return (Printer) callback;
    }

    /** Shows a loaded full-screen ad; banner and native ads show in the host's views. */
    public static void show(Printer printer, Context context) {
        if (printer.ad instanceof MediationInterstitialAd) {
            ((MediationInterstitialAd) printer.ad).showAd(context);
        } else if (printer.ad instanceof MediationRewardedAd) {
            ((MediationRewardedAd) printer.ad).showAd(context);
        }
        idle();
    }

    private static Bundle serverParameters(String parameter) {
        Bundle bundle = new Bundle();
        if (parameter != null) {
            bundle.putString("parameter", parameter);
        }
        return bundle;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the adapter answered (printed more than printed lines): some answer from threads of their own. */
    private static void idleUntilAnswered(int printed) {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (calls.size() == printed && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
    }

    private static void print(String line) {
        calls.add(line);
        System.out.println(line);
    }

    /** Google Mobile Ads' side of one load: the load callback and the ad's callback. */
    public static class Printer implements MediationAdLoadCallback<Object, Printer>, MediationBannerAdCallback,
            MediationInterstitialAdCallback, MediationRewardedAdCallback, MediationNativeAdCallback {
        private final String format;
        Object ad;

        Printer(String format) {
            this.format = format;
        }

        private void print(String callback) {
            MediationHost.print(format + ": " + callback);
        }

        @Override
        public Printer onSuccess(Object ad) {
            this.ad = ad;
            print("onSuccess " + ad.getClass().getSimpleName());
            return this;
        }

        @Override
        public void onFailure(AdError error) {
            print("onFailure " + error.getCode() + " " + error.getDomain());
        }

        @Override
        public void onAdFailedToShow(AdError error) {
            print("onAdFailedToShow " + error.getCode() + " " + error.getDomain());
        }

        @Override
        public void onUserEarnedReward(RewardItem reward) {
            print(("onUserEarnedReward " + reward.getAmount() + " " + reward.getType()).trim());
        }

        @Override
        public void onAdOpened() {
            print("onAdOpened");
        }

        @Override
        public void onAdClosed() {
            print("onAdClosed");
        }

        @Override
        public void reportAdImpression() {
            print("reportAdImpression");
        }

        @Override
        public void reportAdClicked() {
            print("reportAdClicked");
        }
    }
}
