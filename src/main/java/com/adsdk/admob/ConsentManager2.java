/*
 * Coordinates the consent flow. It shows PrivacyDialog or ConsentDialog, tracks whether a dialog
 * is up, and calls one DismissListener when the flow ends. While a dialog is showing, it listens
 * to its own preferences file. When a dialog writes the consent key as 0 or 1, the choice is
 * passed to OxAdSdkManager. There is one instance per process, built from the first caller's
 * context.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Consent Manager is responsible for displaying ConsentDialog
 * and PrivacyDialog.
 */

public class ConsentManager2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile ConsentManager2 instance;

    public final Set listeners = new HashSet<>();

    /**
     * Only the listener from the latest show call is kept; a second show call replaces the first.
     */
    public DismissListener dismissListener;
    /**
     * When true, Back in ConsentDialog ends the flow instead of returning to PrivacyDialog.
     */
    public boolean consentForced = false;
    public boolean showing = false;

    public static String getPolicyUrl() {
        return PolicyConfig.INSTANCE.getPrivacyPolicyUrl();
    }

    public final Context context;
    public final SharedPreferences preferences;

    public ConsentManager2(final Context context) {
        // Keeping the application context means the singleton holds no Activity. Contexts passed
        // to later getInstance calls are ignored.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("oxsdk_preferences", Context.MODE_PRIVATE);
    }

    public static ConsentManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsentManager2.class) {
                if (instance == null) {
                    instance = new ConsentManager2(context);
                }
            }
        }
        return instance;
    }

    public void setConsentForced(boolean forced) {
        this.consentForced = forced;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isConsentForced() {
        return consentForced;
    }

    /**
     * Checks if we should ask user consent.
     *
     * @return true if we should, otherwise return false.
     */
    public boolean shouldAskConsent() {
        // True when the key was never written or holds -1. A stored 0 or 1 returns false.
        return preferences != null && preferences.getInt("pref_custom_consent_string", -1) == -1;
    }

    public boolean isShowing() {
        return showing;
    }

    public void notifyDismissed() {
        // The flag is cleared before the callback, so the listener already sees isShowing as
        // false.
        showing = false;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public final void registerPreferenceListener() {
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public final void unregisterPreferenceListener() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Called when the stored consent choice changes.
     *
     * @param sharedPreferences the {@link SharedPreferences} whose key has been changed
     * @param key               the {@link SharedPreferences} key that was changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the consent key triggers a reaction; other keys in the same file are ignored.
        if ("pref_custom_consent_string".equals(key)) {
            int consentChoice = preferences.getInt("pref_custom_consent_string", -1);
            // 0 revokes and 1 grants consent. -1 or any other value changes nothing in the ad SDK.
            switch (consentChoice) {
                case 0:
                    revokeConsent();
                    break;
                case 1:
                    grantConsent();
                    break;
                default:
                    break;
            }

            synchronized (this) {
                for (Object listener : listeners) {
                    NullCheck.requireNull(listener);
                    if (consentChoice == -1) {
                        throw null;
                    }
                    if (consentChoice == 0) {
                        throw null;
                    }
                    if (consentChoice == 1) {
                        throw null;
                    }
                }
            }
        }
    }

    /**
     * Grants user's consent.
     */
    public final void grantConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(true, context);
    }

    /**
     * Revokes user's consent.
     */
    public final void revokeConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(false, context);
    }

    /**
     * The dialog is shown before the flag is set and the listener is registered. This order works
     * because the consent key is written only on a later button tap.
     */
    public void showPrivacyDialog(final Activity activity, final DismissListener dismissListener) {
        this.dismissListener = dismissListener;

        new PrivacyDialog(activity).show();

        showing = true;
        // Registering on each show lets writes from either dialog reach onSharedPreferenceChanged.
        registerPreferenceListener();
    }

    public void showConsentDialog(final Activity activity, final DismissListener dismissListener) {
        this.dismissListener = dismissListener;

        new ConsentDialog(activity).show();

        showing = true;
        registerPreferenceListener();
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public interface DismissListener {
        void onDismiss();
    }

}
