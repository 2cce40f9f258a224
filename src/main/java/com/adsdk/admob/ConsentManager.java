/*
 * Defines what a consent implementation must provide, from initialization with a context through
 * checking, recording and querying consent to showing the dialog. Showing the dialog can
 * optionally pre-check consent and accepts a nullable dismiss callback.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.gdpr.ConsentCheckResultListener;
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;

public interface ConsentManager {

    void checkConsent(@NonNull Activity activity, @NonNull ConsentCheckResultListener listener);

    void initializeConsent(@NonNull Context context);

    void setConsentStatus(final boolean granted);

    boolean isConsentRequired();

    boolean showConsentDialog(@NonNull final Activity activity,
            final boolean shouldPreCheckConsent, @Nullable ConsentDialogDismissCallback consentDialogDismissCallback);
}
