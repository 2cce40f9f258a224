package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;

/**
 * Facade contract for the ad SDK. Setters take a Context on every call instead of relying on one
 * stored earlier. The initialization listener and the userId may be null, while the context,
 * activity and parameter key must not be. setExtraParameter accepts a null value, and consent
 * state is set by setHasUserConsent with a context.
 */
public interface AdSdkApi {

    /**
     * Check if the SDK is initialized.
     *
     * @return True if the SDK is initialized, otherwise false.
     */
    boolean isSdkInitialized();

    /**
     * Retrieves the version number of the SDK.
     *
     * @return The version string of the SDK.
     */
    String getSdkVersion();


    /**
     * Initializes the SDK.
     *
     * @param context Context passed to the SDK.
     * @param listener Initialization result listener.
     */
    void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener);

    /**
     * Retrieves the configuration of the SDK.
     *
     * @return The configuration object of the SDK.
     */
    OxSdkConfigurationImpl getSdkConfiguration();

    /**
     * Determines whether the app should show a consent dialog.
     *
     * @return True if the consent dialog should be shown, otherwise false.
     */
    boolean shouldShowConsentDialog();

    /**
     * Sets the consent status provided by the user.
     *
     * @param hasConsent		User consent status.
     * @param context 			Context passed to the SDK.
     */
    void setHasUserConsent(boolean hasConsent, @NonNull Context context);

    /**
     * Sets up the userId for the SDK.
     *
     * @param context Context passed to the SDK.
     * @param userId This parameter identifies the user.
     */
    void setUserId(@NonNull Context context, @Nullable String userId);

    /**
     * Sets the game level.
     *
     * @param context Context passed to the SDK.
     * @param gameLevel Level of the player.
     */
    void setGameLevel(@NonNull Context context, int gameLevel);

    /**
     * Sets the mute state for the SDK.
     *
     * @param context Context of the application.
     * @param isMuted Set true to mute; set false to unmute.
     */
    void setMute(@NonNull Context context, boolean isMuted);

    /**
     * Sets extra parameters for the SDK.
     *
     * @param context Context passed to the SDK.
     * @param key Key of the parameter
     * @param value Value of the parameter
     */
    void setExtraParameter(@NonNull Context context, @NonNull String key, @Nullable String value);

    /**
     * Displays the Mediation Debugger UI.
     *
     * @param activity Activity passed to the SDK.
     */
    void showMediationDebugger(@NonNull Activity activity);

    /**
     * Enables or disables debug mode.
     *
     * @param enableDebug If true, enable debug mode, otherwise disable.
     */
    void enableDebug(boolean enableDebug);
}
