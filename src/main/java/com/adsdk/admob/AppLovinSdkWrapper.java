/*
 * Adapts the AppLovin MAX SDK to the shared AdSdkApi contract as a lazy singleton. initialize()
 * queues the listener, sets MAX as mediation provider and verbose logging, and starts AppLovin
 * initialization. For an Activity context it also initializes APS through ApsHelper. The AppLovin
 * callback applies disabled ad unit ids, marks the wrapper initialized and copies the consent
 * dialog state into the local configuration. It then notifies and clears queued listeners and
 * informs PolicyConfig. Mute, user id, consent and extra parameter calls go straight to the
 * AppLovin instance for the given context.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfiguration;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AppLovinSdkWrapper implements AdSdkApi {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile AppLovinSdkWrapper instance;
    public final OxSdkConfigurationImpl configuration;
    public final ArrayList<OnSdkInitializationListener> pendingListeners;
    /**
     * Stored so initialize can apply it as verbose logging; enableDebug also pushes it immediately
     * once a context is known.
     */
    public boolean debugEnabled;
    /**
     * Null until initialize runs, so enableDebug and applyDisabledAdUnitIds only reach AppLovin
     * after that.
     */
    public Context appContext;
    public volatile boolean initialized;

    public AppLovinSdkWrapper() {
        this.debugEnabled = false;
        this.configuration = new OxSdkConfigurationImpl();
        this.pendingListeners = new ArrayList<>();
    }

    public static AppLovinSdkWrapper getInstance() {
        if (instance == null) {
            synchronized (AppLovinSdkWrapper.class) {
                if (instance == null) {
                    instance = new AppLovinSdkWrapper();
                }
            }
        }
        return instance;
    }

    @Override
    public void enableDebug(boolean debuggable) {
        debugEnabled = debuggable;
        // Before initialize only the flag is stored; initialize applies it later.
        if (appContext != null) {
            AppLovinSdk.getInstance(appContext).getSettings().setVerboseLogging(debuggable);
        }
    }

    @Override
    public OxSdkConfigurationImpl getSdkConfiguration() {
        return configuration;
    }

    @Override
    public String getSdkVersion() {
        return AdSdkBridge.getSdkVersion(this);
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener listener) {
        appContext = context.getApplicationContext();
        // A listener arriving after completion is answered at once; otherwise it waits in
        // pendingListeners.
        if (isSdkInitialized() && listener != null) {
            listener.onInitializationComplete();
            return;
        }

        String version = getSdkVersion();
        String mediationName = "MAX";
        Log.i("OxAdSdk", version + " (" + mediationName + ") is initializing...");
        initialized = false;
        if (listener != null) {
            pendingListeners.add(listener);
        }

        // Provider and verbose logging are set before initializeSdk, so they are in place when
        // initialization starts.
        AppLovinSdk.getInstance(context).setMediationProvider(AppLovinMediationProvider.MAX);
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(debugEnabled);
        AppLovinSdk.initializeSdk(context, config -> onMaxInitialized(mediationName, context, config));

        // APS setup takes an Activity, so it is skipped for an application or other non-Activity
        // context.
        if (context instanceof Activity) {
            initializeAps((Activity) context);
        }
    }

    @Override
    public boolean isSdkInitialized() {
        return initialized;
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        AppLovinSdkSettings sdkSettings = AppLovinSdk.getInstance(context).getSettings();
        if (sdkSettings != null) {
            sdkSettings.setExtraParameter(key, value);
        }
    }

    @Override
    public void setGameLevel(Context context, int level) {
        // Example: with a remote depth threshold of 10, level 12 marks the user as deep in
        // KeywordManager; a lower level never clears the flag.
        int targetLevel = OxRemoteConfigHelper.getDepthUserLevel();
        if (level >= targetLevel) {
            KeywordManager.getInstance().setDeepUser(true);
        }
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
    }

    @Override
    public void setMute(Context context, boolean muted) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(muted);
    }

    @Override
    public void setUserId(Context context, String userId) {
        AppLovinSdk.getInstance(context).setUserIdentifier(userId);
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return getSdkConfiguration().getConsentDialogState() == OxSdkConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    /**
     * Disabled ad unit ids are applied before the initialized flag is set and before any listener
     * runs.
     */
    private void onMaxInitialized(String mediationName, Context context, AppLovinSdkConfiguration config) {
        applyDisabledAdUnitIds();
        initialized = true;
        String version = getSdkVersion();
        Log.i("OxAdSdk", version + " (" + mediationName + ") initialization completed.");
        // Any AppLovin value other than APPLIES or DOES_NOT_APPLY becomes UNKNOWN, which
        // shouldShowConsentDialog treats as false.
        AppLovinSdkConfiguration.ConsentDialogState maxDialogState = config.getConsentDialogState();
        if (maxDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
            configuration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.APPLIES);
        } else if (maxDialogState == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
            configuration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY);
        } else {
            configuration.setConsentDialogState(OxSdkConfiguration.ConsentDialogState.UNKNOWN);
        }
        for (OnSdkInitializationListener pendingListener : pendingListeners) {
            if (pendingListener != null) {
                pendingListener.onInitializationComplete();
            }
        }
        pendingListeners.clear();
        PolicyConfig.INSTANCE.onSdkInitialized(context);
    }

    public final void applyDisabledAdUnitIds() {
        // When the ox.cache.disabled.ids value is absent or empty nothing is sent; otherwise it is
        // passed unchanged as the disable_b2b_ad_unit_ids extra parameter.
        String disabledIds = AppNameProvider.getValue(appContext, "ox.cache.disabled.ids");
        if (TextUtils.isEmpty(disabledIds)) {
            return;
        }
        AppLovinSdkSettings sdkSettings = AppLovinSdk.getInstance(appContext).getSettings();
        if (sdkSettings != null) {
            sdkSettings.setExtraParameter("disable_b2b_ad_unit_ids", disabledIds);
        }
    }

    public final void initializeAps(Activity activity) {
        ApsHelper.initialize(activity);
    }

    /**
     * Reads the private coreSdk field of the AppLovin instance by reflection and, when it has the
     * expected internal type, passes false through its accessor chain. A missing field or denied
     * access is rethrown as an unchecked RuntimeException.
     */
    public static void disableCoreSdkFlag(Context context) {
        try {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            Field field = sdk.getClass().getDeclaredField("coreSdk");
            field.setAccessible(true);
            Object coreSdk = field.get(sdk);
            if (coreSdk instanceof com.applovin.impl.sdk.k_2) {
                ((com.applovin.impl.sdk.k_2) coreSdk).E().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
