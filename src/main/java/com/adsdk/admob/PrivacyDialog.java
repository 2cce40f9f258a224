/*
 * Shows a privacy summary that names the app and cannot be cancelled. It offers two ways out.
 * Accept stores consent as 1 and ends the flow through ConsentManager2.notifyDismissed. More hands
 * over to ConsentDialog without ending the flow. The show event is reported when the dialog is
 * built, so each construction counts once.
 */
package com.adsdk.admob;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.union.game.R;

/**
 * Privacy dialog with an accept button and a button that opens the consent dialog.
 */

public class PrivacyDialog extends Dialog {

    /**
     * Stays -1 until Accept sets it to 1; no path in this dialog stores 0.
     */
    public int consentChoice = -1;

    public PrivacyDialog(final Context context) {
        super(context, R.style.MyDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdEventReporter.reportEventByLevel("show_sdk_consent_privacy", null);
        setContentView(R.layout.oxsdk_consent_privacy_fragment);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        String defaultName = context.getString(R.string.oxsdk_consent_privacy_app_name_default);
        String appName = AppNameProvider.getAppName(context);
        // An empty or missing name falls back to the default string resource.
        if (TextUtils.isEmpty(appName)) {
            appName = defaultName;
        }
        AppCompatTextView content = findViewById(R.id.oxsdk_consent_privacy_content);
        // The content string is a format pattern whose argument is the app name.
        content.setText(String.format(context.getString(R.string.oxsdk_consent_privacy_content), appName));

        findViewById(R.id.oxsdk_consent_privacy_accept).setOnClickListener(v -> onAcceptClicked(context, v));
        findViewById(R.id.oxsdk_consent_privacy_more).setOnClickListener(v -> onMoreClicked(context, v));
    }

    private void onAcceptClicked(Context context, View v) {
        AdEventReporter.reportEventByLevel("click_sdk_consent_save_accept", null);
        consentChoice = 1;
        saveConsent(consentChoice);
        // Notifying before dismissing clears the manager's showing flag and runs the caller's
        // dismiss listener.
        ConsentManager2.getInstance(context).notifyDismissed();
        dismiss();
    }

    private void onMoreClicked(Context context, View v) {
        AdEventReporter.reportEventByLevel("click_sdk_consent_more", null);
        // The manager is not notified here, so its showing flag stays true and the flow continues
        // in ConsentDialog.
        new ConsentDialog(context).show();
        dismiss();
    }

    public final void saveConsent(int state) {
        // Any state other than 1 is reported as no consent.
        if (state == 1) {
            AdEventReporter.reportEventByLevel("consent_gdpr_yes", null);
        } else {
            AdEventReporter.reportEventByLevel("consent_gdpr_no", null);
        }

        SharedPreferences preferences = ConsentManager2.getInstance(getContext()).getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Clean up consent.
            int previous = preferences.getInt("pref_custom_consent_string", -1);
            // The removal happens only when both the old and new values are -1. The put that
            // follows writes the state regardless, and a listener registered by ConsentManager2
            // reacts to that key.
            if (previous == -1 && state == -1) {
                editor.remove("pref_custom_consent_string").apply();
            }
            editor.putInt("pref_custom_consent_string", state).apply();
        }
    }
}
