/*
 * Application base class that records the running instance for static access and installs
 * MultiDex. It also offers Adjust setup. initAdjust builds an AdjustConfig with optional
 * preinstall tracking, a deeplink timing event, the Facebook app id from the manifest, and
 * forwarding of attribution changes to ThinkingData. It then starts Adjust and registers lifecycle
 * callbacks that mark activity resume and pause. getApp returns null until onCreate has run, which
 * the utility classes check for.
 */
package com.teltano.sugar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.snebula.ta.ThinkingDataAdapter;
import com.teltano.stats.Stats;

public class BaseApp extends MultiDexApplication {
    private static BaseApp sApp;

    public static BaseApp getApp() {
        return sApp;
    }

    /**
     * Options for initAdjust; preinstall tracking and deeplink handling both default to off.
     */
    public static class AdjustParams {
        public String appToken;
        public String environment;
        public boolean preinstall = false;
        public boolean handleDeeplink = false;
    }

    /**
     * Reads the manifest meta-data entry com.facebook.sdk.ApplicationId. Any exception, such as
     * missing meta-data, yields an empty string, while a missing key alone can yield null.
     */
    private String getFbAppId() {
        try {
            final PackageManager pm = getPackageManager();
            final ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception e) {
            // ignored
        }

        return "";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Must run in attachBaseContext, before any code from secondary dex files is loaded.
        MultiDex.install(this);
    }

    /**
     * ThinkingData adapter; it must already be non-null when initAdjust runs for attribution
     * forwarding to be registered.
     */
    protected ThinkingDataAdapter mThinkingData;

    public ThinkingDataAdapter getThinkingData() {
        return mThinkingData;
    }

    protected void initAdjust(AdjustParams params) {
        AdjustConfig config = new AdjustConfig(this, params.appToken, params.environment);

        config.setPreinstallTrackingEnabled(params.preinstall);

        if (params.handleDeeplink) {
            // The start time is captured when initAdjust runs, so the reported duration covers
            // Adjust startup until the deeplink arrives; for example, 2500 ms is reported as 2.5.
            final long start = System.currentTimeMillis();
            config.setOnDeeplinkResponseListener(uri -> {
                final long end = System.currentTimeMillis();
                final double duration = (end - start) / 1000.0;
                var bundle = new Bundle();
                bundle.putDouble("duration", duration);
                Stats.onEvent("Adjust_deeplink_received", bundle);

                // Returning true lets Adjust go on to open the received deep link.
                return true;
            });
        }

        config.setFbAppId(getFbAppId());

        var thinkingData = mThinkingData;
        if (thinkingData != null && thinkingData.isTrackAdjustAttributionEnabled()) {
            // The lambda reads the field at callback time, not the local checked above.
            config.setOnAttributionChangedListener(attribution -> mThinkingData.trackAdjustAttribution(attribution));
        }

        Adjust.onCreate(config);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Forwards activity resume and pause to Adjust so it can track sessions; the other lifecycle
     * events are ignored.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set after super.onCreate; getApp returns null before this point.
        sApp = this;
    }

    /**
     * Convenience overloads: deeplink handling stays off, and the two-argument form also leaves
     * preinstall tracking off.
     */
    protected void initAdjust(String appToken, String environment, boolean preinstall) {
        AdjustParams params = new AdjustParams();
        params.appToken = appToken;
        params.environment = environment;
        params.preinstall = preinstall;

        initAdjust(params);
    }

    protected void initAdjust(String appToken, String environment) {
        AdjustParams params = new AdjustParams();
        params.appToken = appToken;
        params.environment = environment;

        initAdjust(params);
    }
}
