/*
 * Wraps Firebase Analytics and Remote Config and adds two debug dialogs: one shows a fresh
 * Installation token and one lists all Remote Config values. Each dialog offers a COPY button that
 * puts its text on the clipboard. The event and user-property calls do nothing before the
 * application exists. The config getters return 0 or an empty string when the Remote Config lookup
 * throws.
 */
package com.teltano.sugar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.Map;

public class FirebaseUtils {

    /**
     * The COPY button copies the full dialog text under the clip label "token".
     */
    private static void showAlert(Activity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("COPY", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("token", text);
                    clipboard.setPrimaryClip(clip);
                })
                .show();
    }

    static void showInstallationToken(Activity activity) {
        var installations = FirebaseInstallations.getInstance();
        // Passing true forces a fresh token instead of a cached one.
        installations.getToken(true).addOnCompleteListener(task -> {
            // The result is handled on the UI thread because it shows a dialog or a toast.
            activity.runOnUiThread(() -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    // On success the token is shown in a copyable dialog; on failure or a null
                    // result, a short toast appears instead.
                    String token = task.getResult().getToken();

                    showAlert(activity, token);
                } else {
                    Toast.makeText(activity, "Failed to fetch token", Toast.LENGTH_SHORT).show();
                }
            });
        });

    }

    private static String formatTimestamp(long tsMillis) {
        var date = new Date(tsMillis);
        // Date.toString uses the device's default time zone. A never-fetched config reports time
        // 0, which shows as the epoch.
        return date.toString();
    }

    /**
     * Maps the Remote Config fetch status constant to a readable label; unrecognised values give
     * "unknown".
     */
    private static String getRemoteConfigFetchStatusName(int value) {
        switch (value) {
            case FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS:
                return "success";

            case FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE:
                return "failure";

            case FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET:
                return "not fetched yet";

            case FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED:
                return "throttled";

            default:
                return "unknown";
        }
    }

    static void showRemoteConfigs(Activity activity) {
        activity.runOnUiThread(() -> {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            var sb = new StringBuilder();
            sb.append("Last fetch status:").append(getRemoteConfigFetchStatusName(config.getInfo().getLastFetchStatus())).append("\n");
            sb.append("Last fetch time:").append(formatTimestamp(config.getInfo().getFetchTimeMillis())).append("\n\n");
            // Entries are sorted by key, and each line reads "key:value (remote)" or "(local)".
            // Any source other than remote, including static defaults, is labelled local.
            config.getAll().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                sb.append(entry.getKey()).append(":").append(entry.getValue().asString()).append(entry.getValue().getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE ? " (remote)" : " (local)").append("\n");
            });

            showAlert(activity, sb.toString());
        });
    }

    public static void reportEvent(String name) {
        reportEvent(name, null);
    }

    public static void reportEvent(String name, Bundle params) {
        try {
            final BaseApp app = BaseApp.getApp();
            if (app == null)
                return;

            FirebaseAnalytics.getInstance(app).logEvent(name, params);
        } catch (Exception e) {
            Log.w("Stats", "error : " + e.getMessage());
        }
    }

    public static void setUserProperty(String name, String value) {
        final BaseApp app = BaseApp.getApp();
        if (app == null)
            return;

        FirebaseAnalytics.getInstance(app).setUserProperty(name, value);
    }

    public static double getDoubleConfig(String key) {
        try {
            return FirebaseRemoteConfig.getInstance().getDouble(key);
        } catch (Exception e) {
            // A failed lookup is indistinguishable from a real value of 0.
            return 0;
        }
    }

    public static int getIntConfig(String key) {
        try {
            // The long is narrowed to int, so values outside the int range wrap; for example,
            // 4294967297 becomes 1.
            return (int) FirebaseRemoteConfig.getInstance().getLong(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getStringConfig(String key) {
        try {
            return FirebaseRemoteConfig.getInstance().getString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
