/*
 * Shows a consent screen that cannot be cancelled. It has a checkbox, a note whose policy name
 * links to the privacy URL, and a list of partner links that open in a browser. The checkbox
 * starts from the stored consent value. Save stores the checkbox as 1 or 0 and ends the flow
 * through ConsentManager2.notifyDismissed. Back also stores it, then either ends the flow when
 * consent is forced or returns to PrivacyDialog. Values are written to the preferences owned by
 * ConsentManager2, where a registered listener applies them.
 */
package com.adsdk.admob;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.union.game.R;

/**
 * Consent dialog.
 */
public class ConsentDialog extends Dialog {

    /**
     * Selected consent state.
     * 1 = true, 0 = false, -1 = not explicitly selected
     */
    public int consentState;

    public final CheckBox consentCheckBox;

    public ConsentDialog(final Context context) {
        super(context, R.style.MyDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.oxsdk_consent_fragment);
        // Outside taps and the back key are both disabled, so the dialog closes only through its
        // Save or Back buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Restore consent state
        consentState = ConsentManager2.getInstance(context).getPreferences().getInt("pref_custom_consent_string", 1);
        // A missing key reads as 1 here, so the first showing starts checked. A stored -1 also
        // starts checked; only a stored 0 starts unchecked.
        boolean isChecked = consentState == 1 || consentState == -1;

        consentCheckBox = findViewById(R.id.oxsdk_consent_cb);
        consentCheckBox.setChecked(isChecked);

        TextView consentNote = findViewById(R.id.oxsdk_consent_note);
        consentNote.setText(buildConsentNote(context));
        // LinkMovementMethod is what lets the ClickableSpan in the note receive taps.
        consentNote.setMovementMethod(LinkMovementMethod.getInstance());

        ListView links = findViewById(R.id.oxsdk_consent_demand_links);
        String[] demandLinks = context.getResources().getStringArray(R.array.oxsdk_consent_demand_links);
        // Each entry in the string array is used as a URL and shown underlined by
        // ConsentLinkAdapter.
        final ArrayAdapter linkAdapter = new ConsentLinkAdapter(context, R.layout.oxsdk_consent_links_item, demandLinks);
        links.setAdapter(linkAdapter);

        AdEventReporter.reportEventByLevel("show_sdk_consent_option", null);

        links.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item's text is parsed as the URL. If the device has no app to open
                // it, a toast is shown instead of a crash.
                String link = (String) linkAdapter.getItem(position);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            context.getString(R.string.oxsdk_consent_consent_open_failed),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.oxsdk_consent_back).setOnClickListener(v -> onBackClicked(context, v));
        findViewById(R.id.oxsdk_consent_save).setOnClickListener(v -> onSaveClicked(context, v));
    }

    private void onSaveClicked(Context context, View v) {
        // The reported event and the stored value both follow the checkbox at tap time: checked
        // gives the accept event and 1, unchecked gives the reject event and 0.
        AdEventReporter.reportEventByLevel(consentCheckBox.isChecked()?"click_sdk_consent_save_accept":"click_sdk_consent_save_reject", null);
        consentState = consentCheckBox.isChecked() ? 1 : 0;
        saveConsent(consentState);

        // Notifying the manager before dismissing clears its showing flag and runs the caller's
        // dismiss listener.
        ConsentManager2.getInstance(context).notifyDismissed();
        dismiss();
    }

    private void onBackClicked(Context context, View v) {
        AdEventReporter.reportEventByLevel("click_sdk_consent_back_key", null);
        // Back also saves, so leaving by Back keeps the checkbox choice instead of leaving the key
        // unset.
        consentState = consentCheckBox.isChecked() ? 1 : 0;
        saveConsent(consentState);

        // When consent is forced, the flow ends here. Otherwise PrivacyDialog is shown again and
        // the dismiss listener is not called yet.
        if (ConsentManager2.getInstance(context).isConsentForced()) {
            ConsentManager2.getInstance(context).notifyDismissed();
        } else {
            new PrivacyDialog(context).show();
        }
        dismiss();
    }

    public final SpannableString buildConsentNote(final Context context) {
        String consentNote = context.getString(R.string.oxsdk_consent_consent_note);
        final String policyUrl = ConsentManager2.getPolicyUrl();
        // With no policy URL, the note is returned without any link styling.
        if (TextUtils.isEmpty(policyUrl)) {
            return new SpannableString(consentNote);
        }
        SpannableString string = new SpannableString(consentNote);
        final String policyName = context.getString(R.string.oxsdk_consent_consent_policy);
        // Only the first occurrence of the policy name in the note is linked. If the localized
        // note does not contain it, start is -1 and the text is returned without styling.
        int start = consentNote.indexOf(policyName);
        int end = start + policyName.length();
        if (start != -1) {
            string.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not
                    // an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setData(Uri.parse(policyUrl));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context,
                                context.getString(R.string.oxsdk_consent_consent_open_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // All three spans cover the same range, so the policy name is underlined, tappable and
            // recoloured together.
            string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.oxsdk_consent_link_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return string;
    }

    public final void saveConsent(int state) {
        // Any state other than 1, including -1, is reported as a refusal.
        if (state == 1) {
            AdEventReporter.reportEventByLevel("consent_gdpr_yes", null);
        } else {
            AdEventReporter.reportEventByLevel("consent_gdpr_no", null);
        }

        // Writes go to ConsentManager2's shared preferences file, so a listener registered there
        // sees changes to this key.
        SharedPreferences preferences = ConsentManager2.getInstance(getContext()).getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Clean up consent.
            int previous = preferences.getInt("pref_custom_consent_string", -1);
            // The key is removed only when both the stored value and the new value are -1. The put
            // that follows writes the new state in every case.
            if (previous == -1 && state == -1) {
                editor.remove("pref_custom_consent_string").apply();
            }
            editor.putInt("pref_custom_consent_string", state).apply();
        }
    }

    public static class ConsentLinkAdapter extends ArrayAdapter {

        public ConsentLinkAdapter(Context context, int resource, Object[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The item layout's view must be an AppCompatTextView, or this cast throws
            // ClassCastException.
            TextView textView = (AppCompatTextView) view;
            SpannableString spannableString = new SpannableString((CharSequence) getItem(position));
            // The underline covers the whole item text.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            return view;
        }
    }
}
