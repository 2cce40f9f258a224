/*
 * Adapts the Google Mobile Ads SDK to the shared AdSdkApi contract as a process-wide lazy
 * singleton. initialize() queues the caller's listener. It then either finishes at once when
 * Mobile Ads already reports READY, or starts Mobile Ads initialization and finishes in its
 * callback. Both paths set the initialized flag, notify and clear the queued listeners, then
 * inform PolicyConfig. Version, extra parameters, game level and user id are delegated to
 * AdSdkBridge, while consent state comes from a locally held configuration.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfiguration;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

public class AdMobSdkWrapper implements AdSdkApi {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built wrapper to
     * other threads.
     */
    public static volatile AdMobSdkWrapper instance;
    public final OxSdkConfigurationImpl configuration;
    /**
     * Listeners waiting for initialization; filled by initialize and emptied after each completion
     * notifies them.
     */
    public final ArrayList<OnSdkInitializationListener> pendingListeners;
    /**
     * Only decides whether per-adapter status lines are logged when Mobile Ads finishes
     * initializing.
     */
    public boolean debugEnabled;
    public Context appContext;
    /**
     * Volatile so a completion callback on another thread is seen by isSdkInitialized.
     */
    public volatile boolean initialized;

    public AdMobSdkWrapper() {
        this.debugEnabled = false;
        this.configuration = new OxSdkConfigurationImpl();
        this.pendingListeners = new ArrayList<>();
    }

    public static AdMobSdkWrapper getInstance() {
        if (instance == null) {
            synchronized (AdMobSdkWrapper.class) {
                if (instance == null) {
                    instance = new AdMobSdkWrapper();
                }
            }
        }
        return instance;
    }

    @Override
    public void enableDebug(boolean debuggable) {
        this.debugEnabled = debuggable;
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    @Override
    public OxSdkConfigurationImpl getSdkConfiguration() {
        return this.configuration;
    }

    @Override
    public String getSdkVersion() {
        return AdSdkBridge.getSdkVersion(this);
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener listener) {
        // The singleton keeps the application context rather than whatever context was passed in.
        this.appContext = context.getApplicationContext();
        // An already initialized wrapper answers the new listener at once without re-running
        // initialization.
        if (isSdkInitialized() && listener != null) {
            listener.onInitializationComplete();
            return;
        }

        String version = getSdkVersion();
        String mediationName = "AdMob";
        Log.i("OxAdSdk", version + " (" + mediationName + ") is initializing...");
        // Reset before the status check so isSdkInitialized reports false while a fresh
        // initialization is in progress.
        this.initialized = false;
        if (listener != null) {
            this.pendingListeners.add(listener);
        }

        try {
            // When the status entry keyed by the MobileAds class name is READY, completion runs
            // here and MobileAds.initialize is never called.
            InitializationStatus status = MobileAds.getInitializationStatus();
            if (status != null) {
                AdapterStatus adapterStatus = status.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                AdapterStatus.State state = adapterStatus != null
                        ? adapterStatus.getInitializationState()
                        : null;
                if (AdapterStatus.State.READY == state) {
                    this.initialized = true;
                    String readyVersion = getSdkVersion();
                    Log.i("OxAdSdk", readyVersion + " (" + mediationName + ") initialization completed.");
                    for (OnSdkInitializationListener pendingListener : this.pendingListeners) {
                        if (pendingListener != null) {
                            pendingListener.onInitializationComplete();
                        }
                    }
                    this.pendingListeners.clear();
                    PolicyConfig.INSTANCE.onSdkInitialized(context);
                    return;
                }
            }
        } catch (Exception ignore) {
        }

        // Reached when status is null, the entry is missing or not READY, or reading it threw; the
        // callback finishes through onAdMobInitialized.
        MobileAds.initialize(context, status -> onAdMobInitialized(mediationName, context, status));
    }

    @Override
    public boolean isSdkInitialized() {
        return this.initialized;
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        AdSdkBridge.setExtraParameter(this, context, key, value);
    }

    @Override
    public void setGameLevel(Context context, int level) {
        AdSdkBridge.setGameLevel(this, context, level);
    }

    @Override
    public void setMute(Context context, boolean muted) {
        // Any Throwable from Mobile Ads is logged as a warning instead of propagating.
        try {
            MobileAds.setAppMuted(muted);
        } catch (Throwable e) {
            AdLogger.logWarning("Admob setMute error : " + e.getMessage());
        }
    }

    @Override
    public void setUserId(Context context, String userId) {
        AdSdkBridge.setUserId(this, context, userId);
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only for APPLIES; this class never sets the consent state, so the result reflects
        // whatever the configuration holds.
        return getSdkConfiguration().getConsentDialogState() == OxSdkConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        MobileAds.openAdInspector(activity, error -> {

        });
    }

    /**
     * The initialized flag is set before listeners run, so a listener calling isSdkInitialized
     * sees true.
     */
    private void onAdMobInitialized(String mediationName, Context context, InitializationStatus status) {
        this.initialized = true;
        String version = getSdkVersion();
        Log.i("OxAdSdk", version + " (" + mediationName + ") initialization completed.");

        // With debug on, logs description, latency and state for each adapter in the status map,
        // skipping null entries.
        if (this.debugEnabled) {
            Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
            for (String adapterName : statusMap.keySet()) {
                AdapterStatus adapterStatus = statusMap.get(adapterName);
                if (adapterStatus != null) {
                    Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                            adapterName, adapterStatus.getDescription(), adapterStatus.getLatency(),
                            adapterStatus.getInitializationState()));
                }
            }
        }

        for (OnSdkInitializationListener pendingListener : this.pendingListeners) {
            if (pendingListener != null) {
                pendingListener.onInitializationComplete();
            }
        }
        // Clearing keeps a later initialize call from notifying the same listeners again.
        this.pendingListeners.clear();
        PolicyConfig.INSTANCE.onSdkInitialized(context);
    }
}
