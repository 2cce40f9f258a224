package com.adsdk.android.ads.gdpr;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.PolicyConfig;

/**
 * A class to manage and invoke the consent dialog.
 */
public class OxConsentManager {

    /**
     * The field must be volatile for double-checked locking, so other threads never see a partly
     * built instance.
     */
    private static volatile OxConsentManager instance;

    private OxConsentManager() {
    }

    /**
     * Getter method for a Singleton OxConsentManager instance.
     *
     * @return the OxConsentManager instance
     */
    public static OxConsentManager getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads from both constructing one.
        if (instance == null) {
            synchronized (OxConsentManager.class) {
                if (instance == null) {
                    instance = new OxConsentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the consent dialog according to the params provided.
     *
     * @param activity An Activity required for the dialog to be related with
     * @param tool the GDPR tool to use
     * @param appKey the app key
     * @param initListener listener notified with the consent check result
     */

    public void initialize(@NonNull Activity activity, @NonNull GDPRTool tool, @NonNull String appKey, @Nullable ConsentCheckResultListener initListener) {

        // All work is delegated to PolicyConfig.INSTANCE; this class holds no consent state of its
        // own.
        PolicyConfig.INSTANCE.initGdprDialog(activity, tool, appKey, initListener);
    }

    /**
     * Will indicate if the user is subject to GDPR.
     *
     * @return true if the user is subject to GDPR
     */
    public boolean isSubjectToGDPR() {
        return PolicyConfig.INSTANCE.isSubjectToGDPR();
    }

    /**
     * A method to invoke when the consent dialog needs to be shown to the user.
     *
     * @param activity the Activity the dialog is shown in
     * @param force force show consent
     * @param dismissListener callback triggered when the consent dialog has been dismissed
     * @return the result of the show request
     */
    public boolean showConsentDialog(@NonNull Activity activity, boolean force, @Nullable ConsentDialogDismissCallback dismissListener) {
        // The force flag and the null-allowed dismiss callback are passed through unchanged.
        return PolicyConfig.INSTANCE.showConsentDialog(activity, force, dismissListener);
    }

}
