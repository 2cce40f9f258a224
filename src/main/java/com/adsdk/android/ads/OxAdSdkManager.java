/*
 * A process-wide singleton that forwards to one of two mediation back ends, chosen by platform id:
 * Platform.MAX selects the AppLovin wrapper and Platform.ADMOB the AdMob wrapper, held in
 * mAdManager. initialize or switchMediationPlatform must run first. Until then, forwarding stops
 * at a null check, status queries return false and getSdkConfiguration returns a default object.
 * The chosen platform is saved through MediationPrefs, so the one-argument initialize reuses the
 * last saved choice. Debug and mute flags are kept locally and also pushed to the back end when it
 * exists; debug also goes to partner SDKs.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdSdkApi;
import com.adsdk.admob.AdSdkBridge;
import com.adsdk.admob.AdLtvTracker;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdMobSdkWrapper;
import com.adsdk.admob.AppLovinSdkWrapper;
import com.adsdk.admob.AppNameProvider;
import com.adsdk.admob.GameLevelStore;
import com.adsdk.admob.KeywordManager;
import com.adsdk.admob.MediationPrefs;
import com.adsdk.admob.OpenWrapConfig;
import com.adsdk.admob.RemoteConfigFactory;
import com.adsdk.admob.RemoteConfigReader;
import com.adsdk.admob.UnityAdsGdprHelper;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.adsdk.android.ads.constants.Platform;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.amazon.device.ads.AdRegistration;
import com.renlarix.sdk.RenlaRixSettings;

public class OxAdSdkManager implements AdSdkApi {

    private static final String TAG = "AdSdkManager";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile OxAdSdkManager instance;
    /**
     * Null until a platform is chosen, and reassigned, never cleared, when the platform changes.
     */
    private AdSdkApi mAdManager;
    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private Context mContext;
    private AdEventCallback mAdEventCallback;
    private boolean mDebugEnabled = false;
    private boolean isLogTaEvent = false;
    private boolean isLogFirebaseAdImpressionEvent = true;
    private boolean isAdMute = false;
    /**
     * Only returned to callers through getDefaultMediationPlatform; platform selection in this
     * class does not read it.
     */
    private int mDefaultMediationPlatform = Platform.MAX;

    private OxAdSdkManager() {
    }

    private void enableApsDebug(boolean isDebug) {
        AdRegistration.enableLogging(isDebug);
        AdRegistration.enableTesting(isDebug);
    }

    public static OxAdSdkManager getInstance() {
        if (instance == null) {
            synchronized (OxAdSdkManager.class) {
                if (instance == null) {
                    instance = new OxAdSdkManager();
                }
            }
        }
        return instance;
    }

    private void handleWebView(Context context) {
        // WebView.setDataDirectorySuffix exists from API 28 on. In any process whose name differs
        // from the package name, it gives that process its own WebView data directory, because
        // Android does not let processes share one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = AppNameProvider.getProcessName();
            if (!context.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    @Override
    public void enableDebug(boolean debugEnabled) {
        mDebugEnabled = debugEnabled;
        AdLogger.setDebugLogging(debugEnabled);
        // If no back end exists yet, only the local flag, the logger and the partner SDK settings
        // change.
        if (mAdManager != null) {
            mAdManager.enableDebug(debugEnabled);
        }
        enableApsDebug(debugEnabled);
        RenlaRixSettings.setTestMode(debugEnabled);
    }

    public AdEventCallback getAdEventCallback() {
        return mAdEventCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public int getDefaultMediationPlatform() {
        return mDefaultMediationPlatform;
    }

    public int getFrequencyOfEvent(int eventType) {
        return AdEventReporter.getEventFrequency(eventType);
    }

    @Override
    public String getSdkVersion() {
        return AdSdkBridge.getSdkVersion(this);
    }

    public double getLtAdValue() {
        return AdLtvTracker.getLtv();
    }

    /**
     * Get configured mediation platform
     */
    public int getMediationPlatform(Context context) {
        return MediationPrefs.getMediationType(context);
    }

    public boolean getMute() {
        return isAdMute;
    }

    @Override
    public OxSdkConfigurationImpl getSdkConfiguration() {
        // Callers get a default configuration object rather than null before a back end is chosen.
        if (mAdManager == null) {
            return new OxSdkConfigurationImpl();
        }
        return mAdManager.getSdkConfiguration();
    }

    /**
     * Initializing SDK
     * @param context application or activity context
     * @param listener sdk initialization result listener
     */
    @Override
    public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        // Uses the platform last saved in MediationPrefs.
        initialize(context, getMediationPlatform(context), listener);
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public boolean isLogFirebaseAdImpressionEvent() {
        return isLogFirebaseAdImpressionEvent;
    }

    public boolean isLogTaEvent() {
        return isLogTaEvent;
    }

    @Override
    public boolean isSdkInitialized() {
        return null != mAdManager && mAdManager.isSdkInitialized();
    }

    public void onRemoteConfigFetchCompleted() {
        OxRemoteConfigHelper.saveGdprTool();
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        this.mAdEventCallback = adEventCallback;
    }

    /**
     * Set default mediation platform
     * @param platform platform id, 0 or 1
     */
    public void setDefaultMediationPlatform(int platform) {
        mDefaultMediationPlatform = platform;
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        if (mAdManager != null) {
            mAdManager.setExtraParameter(context, key, value);
        }
    }


    @Override
    public void setGameLevel(Context context, int gameLevel) {
        if (mAdManager != null) {
            mAdManager.setGameLevel(context, gameLevel);
        }
        // The level store is updated even when no back end exists yet.
        GameLevelStore.getInstance().setGameLevel(gameLevel);
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, @NonNull Context context) {
        if (mAdManager != null) {
            mAdManager.setHasUserConsent(hasUserConsent, context);
        }
        // Unity Ads consent is set whether or not a back end exists.
        UnityAdsGdprHelper.setGdprConsent(context, hasUserConsent);
    }

    public void setIsLogFirebaseAdImpressionEvent(boolean isLogFirebaseAdImpressionEvent) {
        this.isLogFirebaseAdImpressionEvent = isLogFirebaseAdImpressionEvent;
    }

    public void setIsLogTaEvent(boolean isLogTaEvent) {
        this.isLogTaEvent = isLogTaEvent;
    }

    /**
     * set whether mute ads
     * @param mute true: mute ads. false: don't mute ads.
     */
    @Override
    public void setMute(Context context, boolean mute) {
        // Stored first, so getMute reflects it even before initialization; it reaches only a back
        // end that already exists.
        isAdMute = mute;
        if (mAdManager != null) {
            mAdManager.setMute(context, mute);
        }
    }

    @Override
    public void setUserId(Context context, String userId) {
        if (mAdManager != null) {
            mAdManager.setUserId(context, userId);
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return null != mAdManager && mAdManager.shouldShowConsentDialog();
    }

    /**
     * Show mediation debugger
     * @param activity parent activity
     */
    @Override
    public void showMediationDebugger(Activity activity) {
        if (mAdManager != null) {
            mAdManager.showMediationDebugger(activity);
        }
    }

    /**
     * Switch the mediation platform, store it and initialize the SDK if it is not initialized yet.
     * @param context application or activity context
     * @param platform platform id, 0 or 1
     * @param listener sdk initialization result listener
     */
    public void switchMediationPlatform(Context context, int platform, @Nullable OnSdkInitializationListener listener) {
        // Throws for any id other than the two constants, after mContext is set and before any
        // other state changes.
        mContext = context.getApplicationContext();
        if (platform == Platform.MAX) {
            mAdManager = AppLovinSdkWrapper.getInstance();
        } else if (platform == Platform.ADMOB) {
            mAdManager = AdMobSdkWrapper.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // Read before anything is written, so this holds the previously saved platform.
        int currentPlatform = getMediationPlatform(context);

        // There are three outcomes. If the platform is the same and already initialized, the
        // method returns at once. If the platform is different, it is saved, and a newly selected
        // back end that already reports initialized only notifies the listener. Otherwise the back
        // end is initialized. For example, with MAX saved and ADMOB requested on an uninitialized
        // AdMob wrapper, ADMOB is saved and AdMob initialize runs.
        if (platform == currentPlatform && isSdkInitialized()) {
            return;
        }
        if (platform != currentPlatform) {
            MediationPrefs.setMediationType(context, platform);
            if (isSdkInitialized()) {
                if (null != listener) {
                    listener.onInitializationComplete();
                }
                return;
            }
        }
        // This path skips the WebView directory, Play Store URL, game level and keyword setup that
        // initialize performs.
        mAdManager.initialize(context, listener);
    }

    /**
     * Switch the mediation based on the remote config param ad_md_style:
     * 1 selects platform 1, any other value platform 0.
     * @param context application or activity context
     * @param listener sdk initialization result listener
     * @return switched platform id
     */
    public int switchMediationPlatformByRemoteConfig(Context context, OnSdkInitializationListener listener) {
        int platform;
        RemoteConfigReader remoteConfigReader = RemoteConfigFactory.getInstance().createDefault();
        // The reader's result is compared with 1L. A value of 1 selects ADMOB, and any other
        // value, including the fallback 0, selects MAX.
        platform = remoteConfigReader.getInt("ad_md_style", 0) == 1L ? Platform.ADMOB : Platform.MAX;
        switchMediationPlatform(context, platform, listener);
        return platform;
    }

    public void trackEvent(@NonNull String event, @Nullable Bundle params) {
        AdEventReporter.reportSdkInfo(event, params);
    }


    public void initialize(@NonNull Context context, int platform, @Nullable OnSdkInitializationListener listener) {
        // Unlike switchMediationPlatform, this saves the platform unconditionally, so the
        // one-argument initialize picks it up next time.
        mContext = context.getApplicationContext();
        if (platform == Platform.MAX) {
            mAdManager = AppLovinSdkWrapper.getInstance();
        } else if (platform == Platform.ADMOB) {
            mAdManager = AdMobSdkWrapper.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        MediationPrefs.setMediationType(context, platform);
        // A repeat call on an initialized back end only reports completion; the setup below runs
        // only while it is not initialized.
        if (isSdkInitialized()) {
            if (null != listener) {
                listener.onInitializationComplete();
            }
            return;
        }
        // The data directory suffix must be set before any WebView is created in the process, so
        // it comes before back-end initialization.
        handleWebView(mContext);
        mAdManager.initialize(context, listener);

        // These run right after the back-end initialize call returns, without waiting for the
        // listener.
        OpenWrapConfig.setPlayStoreUrl(context);
        GameLevelStore.getInstance().init(context);
        KeywordManager.getInstance().ensureLoaded(context);
    }
}
