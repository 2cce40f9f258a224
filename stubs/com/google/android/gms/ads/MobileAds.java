// Stand-in for Google Mobile Ads' MobileAds (the real SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

public class MobileAds {
    private static InitializationStatus initializationStatus;

    private MobileAds() {
    }

    // Completes on the main looper with the SDK itself as the one ready entry.
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.elapsedRealtime();
        StandInAd.post(() -> {
            AdapterStatus ready = new AdapterStatus(AdapterStatus.State.READY, "",
                    (int) (SystemClock.elapsedRealtime() - start));
            Map<String, AdapterStatus> statusMap = Map.of(MobileAds.class.getName(), ready);
            initializationStatus = () -> statusMap;
            listener.onInitializationComplete(initializationStatus);
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    // The blank ads play no sound and no adapters are initialized, so these have nothing to do.
    public static void setAppMuted(boolean muted) {
    }

    public static void disableMediationAdapterInitialization(Context context) {
    }

    // There is no inspector to show: it closes right away without error.
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        StandInAd.post(() -> listener.onAdInspectorClosed(null));
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(0, 0, 0);
    }
}
