// Stand-in for the snebula SDK's house ads (the real SDK is not served here): the house ads ship with the app, so they
// are always ready; a banner is a blank view, and a full-screen ad "shows" by calling its listeners on the main looper.
package com.snebula.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SNebulaAds {
    private static final Map<AdFormat, List<SNAdListener>> sListeners = new EnumMap<>(AdFormat.class);

    public static boolean isReady() {
        return true;
    }

    public static synchronized void addListener(AdFormat format, SNAdListener listener) {
        sListeners.computeIfAbsent(format, f -> new ArrayList<>()).add(listener);
    }

    public static View createBanner(Activity activity) {
        return new View(activity);
    }

    public static void showInterstitial(Activity activity, String placement) {
        show(AdFormat.Interstitial);
    }

    public static void showRewarded(Activity activity, String placement) {
        show(AdFormat.Rewarded);
    }

    private static synchronized void show(AdFormat format) {
        List<SNAdListener> listeners = new ArrayList<>(sListeners.getOrDefault(format, List.of()));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listeners.forEach(SNAdListener::onAdDisplayed));
        handler.post(() -> listeners.forEach(SNAdListener::onAdClosed));
    }
}
