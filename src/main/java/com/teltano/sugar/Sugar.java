/*
 * A static bridge between game code and the Android side. Game code calls these static methods,
 * and nearly all of them forward to the single activity instance held in SugarActivity.gActivity.
 * Many of them dereference that field without a null check, so the activity must already exist
 * before they are called. Work that touches UI or intents is posted to the UI thread. Work that
 * launches other apps goes through safeStartActivity, which filters out this app's own package.
 * The native declarations form the other direction: the Java side uses them to query or notify
 * native code.
 */
package com.teltano.sugar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.safedk.android.utils.Logger;
import com.snebula.ta.ThinkingDataAdapter;
import com.teltano.sns.SnsAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class Sugar {

    /**
     * Falls back to a fixed 400 when no activity exists yet, so callers always get a usable
     * timeout value.
     */
    public static int getLongPressTimeOut() {
        return SugarActivity.gActivity != null ? SugarActivity.gActivity.getLongPressTimeOut() : 400;
    }

    /**
     * Falls back to 10 when no activity exists, in the same way as the long-press timeout.
     */
    public static float getScaledTouchSlop() {
        return SugarActivity.gActivity != null ? SugarActivity.gActivity.getScaledTouchSlop() : 10;
    }

    /**
     * Asks the activity for the SNS adapter registered under key 1. If there is none, it reports
     * an empty sign-in response straight away, so the waiting native callback still gets an
     * answer.
     */
    public static void signInFacebook() {
        SugarActivity.gActivity.runOnUiThread(() -> {
            SnsAdapter snsAdapter = SugarActivity.gActivity.getSnsAdapter(1);
            if (snsAdapter != null) {
                snsAdapter.login();
            } else {
                // Four empty strings act as the failed or unavailable sign-in result.
                SugarActivity.gActivity.notifyFacebookSignInRsp("", "", "", "");
            }
        });
    }

    /**
     * Uses the same adapter lookup as sign-in. When no adapter exists, it also replies with an
     * empty sign-in response, so the native side sees the user as not signed in.
     */
    public static void signOutFacebook() {
        SugarActivity.gActivity.runOnUiThread(() -> {
            SnsAdapter snsAdapter = SugarActivity.gActivity.getSnsAdapter(1);
            if (snsAdapter != null) {
                snsAdapter.logOut();
            } else {
                SugarActivity.gActivity.notifyFacebookSignInRsp("", "", "", "");
            }
        });
    }

    /**
     * Returns quietly when no activity exists; otherwise the activity runs the sign-in on the UI
     * thread.
     */
    public static void signInGoogle() {
        if (SugarActivity.gActivity == null) {
            return;
        }
        SugarActivity.gActivity.runOnUiThread(() -> {
            SugarActivity.gActivity.signInGoogle();
        });
    }

    public static void signOutGoogle() {
        if (SugarActivity.gActivity == null) {
            return;
        }
        SugarActivity.gActivity.runOnUiThread(() -> {
            SugarActivity.gActivity.signOutGoogle();
        });
    }

    /**
     * Reports an event with no parameters.
     */
    public static void onFirebaseEvent(String name) {
        FirebaseUtils.reportEvent(name);
    }

    /**
     * The JSON parameter text is converted to a Bundle by Utils.jsonToBundle before it is
     * reported.
     */
    public static void onFirebaseEvent(String name, String jsonParam) {
        FirebaseUtils.reportEvent(name, Utils.jsonToBundle(jsonParam));
    }

    /**
     * Builds a typed Bundle from the JSON parameters and hands it to AdjustUtils. For example,
     * {"level":3,"score":12.5,"name":"a","tag":""} becomes int level=3, double score=12.5 and
     * string name="a", and tag is dropped because its string is empty.
     */
    public static void onAdjustEvent(String token, String jsonParam) {
        // With null or empty parameters, the event is tracked directly by token and AdjustUtils is
        // bypassed.
        if (TextUtils.isEmpty(jsonParam)) {
            Adjust.trackEvent(new AdjustEvent(token));
            return;
        }
        // If the text is not valid JSON, the constructor throws before the Bundle is created. In
        // that case null is passed on as the bundle.
        Bundle bundle = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            bundle = new Bundle();
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = jsonObject.opt(key);
                // Whole numbers that JSONObject parsed as Integer stay ints.
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    String strVal = jsonObject.optString(key);
                    // Booleans and nested values reach here as their string form, and empty
                    // strings are skipped entirely.
                    if (!TextUtils.isEmpty(strVal)) {
                        bundle.putString(key, strVal);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdjustUtils.reportEventWithToken(token, bundle);
    }

    /**
     * Posting goes through the null-checked helper, so the event is dropped if no activity exists.
     */
    public static void onFacebookEvent(String event, String jsonParam) {
        runOnUiThread(() -> {
            FacebookUtils.logEvent(event, Utils.jsonToBundle(jsonParam));
        });
    }

    /**
     * Below API 33 there is no runtime notification permission, so this always reports false
     * there. On API 33 and above it returns true only when an activity exists and has not been
     * granted the permission.
     */
    public static boolean isNotificationRejected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SugarActivity activity = SugarActivity.gActivity;
            return activity != null && !activity.isNotificationPermissionGranted();
        }
        return false;
    }

    public static void openSetting() {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.openSetting();
        }
    }

    /**
     * Does nothing below API 33 or when no activity exists.
     */
    public static void openNotificationSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SugarActivity activity = SugarActivity.gActivity;
            if (activity != null) {
                activity.openNotificationSetting();
            }
        }
    }

    /**
     * The request is only made on API 33 and above, and it is posted to the UI thread.
     */
    public static void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (SugarActivity.gActivity != null) {
                SugarActivity.gActivity.runOnUiThread(() -> {
                    SugarActivity.gActivity.requestNotificationPermission();
                });
            }
        }
    }

    /**
     * IAP counts as enabled exactly when the activity holds a payment helper in mPay.
     */
    public static boolean isIapEnabled() {
        return SugarActivity.gActivity.mPay != null;
    }

    public static void restorePurchase() {
        SugarActivity.gActivity.restorePurchase();
    }

    /**
     * Does nothing without an activity or a payment helper.
     */
    public static void openSubscriptionManager() {
        if (SugarActivity.gActivity == null) {
            return;
        }
        if (SugarActivity.gActivity.mPay == null) {
            return;
        }
        SugarActivity.gActivity.mPay.openSubscriptionManager();
    }

    public static void performHapticFeedback() {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.performHapticFeedback();
        }
    }

    /**
     * Probes for the package by name. A NameNotFoundException means it is not installed, and the
     * lookup is requested with no flags.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageManager packageManager = SugarActivity.gActivity.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Prefers the app deep link built from the page id. It falls back to the web page address
     * built from pageUrl when no installed activity can handle the deep link.
     */
    public static void openFbPage(String page, String pageUrl) {
        SugarActivity.gActivity.runOnUiThread(() -> {
            PackageManager pm = SugarActivity.gActivity.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String facebookUrl = "fb://page/" + page;
            intent.setData(Uri.parse(facebookUrl));
            // An empty list means no installed activity handles the deep link scheme.
            List<ResolveInfo> facebookApps = pm.queryIntentActivities(intent, 0);
            if (facebookApps.isEmpty()) {
                facebookUrl = "https://www.facebook.com/" + pageUrl;
                intent.setData(Uri.parse(facebookUrl));
            }

            safeStartActivity(intent);
        });
    }

    /**
     * Works the same way as openFbPage, but uses the group path and the group name.
     */
    public static void openFbGroup(String group, String groupName) {
        SugarActivity.gActivity.runOnUiThread(() -> {
            PackageManager pm = SugarActivity.gActivity.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String facebookUrl = "fb://group/" + group;
            intent.setData(Uri.parse(facebookUrl));
            List<ResolveInfo> facebookApps = pm.queryIntentActivities(intent, 0);
            if (facebookApps.isEmpty()) {
                facebookUrl = "https://www.facebook.com/" + groupName;
                intent.setData(Uri.parse(facebookUrl));
            }

            safeStartActivity(intent);
        });
    }

    /**
     * The intent is pinned to the Instagram package. If that app is missing, startActivity throws
     * ActivityNotFoundException, and the catch block opens the profile in whatever handles the
     * plain web address instead.
     */
    public static void openInstagram(final String username) {
        SugarActivity.gActivity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://instagram.com/_u/" + username));
            intent.setPackage("com.instagram.android");

            // Calls startActivityChecked directly rather than safeStartActivity, because
            // safeStartActivity swallows exceptions and the fallback depends on this one
            // propagating.
            try {
                startActivityChecked(SugarActivity.gActivity, intent);
            } catch (ActivityNotFoundException e) {
                Intent fallback = new Intent(Intent.ACTION_VIEW);
                fallback.setData(Uri.parse("http://instagram.com/" + username));
                safeStartActivity(fallback);
            }
        });
    }

    /**
     * Uses the adapter for the requested platform. If there is none, it falls back to the
     * activity's default adapter, and if that is missing too the share is silently skipped. The
     * plat value is passed through to the adapter unchanged.
     */
    public static void share(final int plat, final String title, final String content, final String imgUrl, final String shareUrl) {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            public void run() {
                SnsAdapter adapter = SugarActivity.gActivity.getSnsAdapter(plat);

                if (adapter == null) {
                    adapter = SugarActivity.gActivity.getDefaultSnsAdapter();
                }

                if (adapter != null) {
                    adapter.share(plat, title, content, imgUrl, shareUrl);
                }
            }
        });
    }

    public static void openLink(final String url) {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                safeStartActivity(intent);
            }
        });
    }

    /**
     * Opens a mail composer addressed to the support mailbox, with the app name as the subject
     * line.
     */
    public static void sendFeedback() {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@studio.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, SugarActivity.gActivity.getAppName());
                safeStartActivity(intent);
            }
        });
    }

    /**
     * Opens the store listing for this app's own package. Inside safeStartActivity, the
     * own-package filter only removes handlers from this app, so a store app still receives the
     * intent.
     */
    public static void rateApp() {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://details?id=" + SugarActivity.gActivity.getPackageName()));
                safeStartActivity(goToMarket);
            }
        });
    }

    /**
     * Runs the in-app review flow in two asynchronous steps. First it requests a ReviewInfo, and
     * then, if that succeeds, it launches the flow with the current activity.
     */
    public static void rateInApp() {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            // Called from the request's completion listener. A failed request is only logged, and
            // no review UI is shown.
            private static void launchReviewFlowIfSuccessful(ReviewManager manager, Task<ReviewInfo> task) {
                // We can get the ReviewInfo object if the task is successful.
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(SugarActivity.gActivity, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> onReviewFlowCompleted(flowTask));
                } else {
                    Log.e("ReviewManager", "error: " + task.getException().getMessage());
                }
            }

            // Only logs. The flow task's outcome is not inspected, so callers cannot learn whether
            // a review was left.
            private static void onReviewFlowCompleted(final Task<Void> task) {
                Log.e("ReviewManager", "completed");
            }

            // The manager is created from the Cocos2d-x context, but the flow itself is launched
            // on SugarActivity.gActivity.
            public void run() {
                ReviewManager manager = ReviewManagerFactory.create(Cocos2dxActivity.getContext());
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> launchReviewFlowIfSuccessful(manager, task));
            }
        });
    }

    /**
     * Finishes the activity on the UI thread rather than the calling thread.
     */
    public static void exit() {
        SugarActivity.gActivity.runOnUiThread(new Runnable() {
            public void run() {
                SugarActivity.gActivity.finish();
            }
        });
    }

    /**
     * Checks for an activity instance, but the actual save is a static SugarActivity method.
     */
    public static void saveImageToGallery(final String data, final String title, final String description) {
        if (SugarActivity.gActivity != null) {
            SugarActivity.saveImageToGallery(data, title, description);
        }
    }

    public static void scheduleNotification(int id, int delayInSecond, String title, String body, boolean bRepeat) {
        SugarActivity.gActivity.scheduleNotification(id, delayInSecond, title, body, bRepeat);
    }

    public static void cancelNotification(int id) {
        SugarActivity.gActivity.cancelNotification(id);
    }

    public static void consumePurchase(String token) {
        SugarActivity.gActivity.consumePurchase(token);
    }

    /**
     * These getters and pay simply delegate to the activity's store code and require the activity
     * to exist.
     */
    public static String getCurrencyCode(String productId) {
        return SugarActivity.gActivity.getCurrencyCode(productId);
    }

    public static String getPrice(String productId) {
        return SugarActivity.gActivity.getPrice(productId);
    }

    public static long getMicroPrice(String productId) {
        return SugarActivity.gActivity.getMicroPrice(productId);
    }

    public static String getAdjustId() {
        return SugarActivity.gActivity.getAdjustId();
    }

    public static void pay(String productId) {
        SugarActivity.gActivity.pay(productId);
    }

    /**
     * Returns null when no activity exists. The ThinkingData id getter returns an empty string in
     * that case instead.
     */
    public static String getFirebaseAnalyticsID() {
        final SugarActivity activity = SugarActivity.gActivity;
        if (activity == null) {
            return null;
        }
        return activity.getFirebaseAnalyticsId();
    }

    public static String getPackage() {
        return SugarActivity.gActivity.getPackageName();
    }

    /**
     * Each native declaration is implemented in a native library and bound at run time. Calling
     * one before that library is loaded throws UnsatisfiedLinkError.
     */
    public static native void reportSNEvent(String type);

    public static native String getAdjustEventToken(String eventName);

    public static native boolean shouldReportAdRevenueWithinNDays(String event, int days);

    public static native boolean isInstallReferrerReported();

    public static native int getUserId();

    public static native void reportInstallReferrer(String installReferrer);

    public static native boolean isMusicOn();

    public static native String getUserToken();

    public static native String getPrivacyUrl();

    public static native void onImagePicked(String cbId, int status);

    public static native void onImageSaved(int status);

    public static native void onFacebookSignInRsp(String id, String name, String email, String token);

    public static native void onGoogleSignInRsp(String id, String name, String email, String token);

    /**
     * Shows the installation token on the UI thread. The remote config display below is called on
     * the current thread.
     */
    public static void showFirebaseInstallationToken() {
        SugarActivity.gActivity.runOnUiThread(() -> {
            FirebaseUtils.showInstallationToken(SugarActivity.gActivity);
        });
    }

    public static void showFirebaseRemoteConfigs() {
        FirebaseUtils.showRemoteConfigs(SugarActivity.gActivity);
    }

    public static void setFirebaseUserProperty(String key, String value) {
        FirebaseUtils.setUserProperty(key, value);
    }

    public static String getStringConfig(String key) {
        return FirebaseUtils.getStringConfig(key);
    }

    public static int getIntConfig(String key) {
        return FirebaseUtils.getIntConfig(key);
    }

    public static native boolean shouldReportFacebook(String event);

    public static native String[] getIapItems();

    static native void onPayResult(String iapItem, boolean valid, int errorCode, String errorMsg);

    public static native int getIapItemType(String iapItem);

    static native void setSubscriptionExpired(String sub, boolean expired);

    static native void onIapRestoreFinish();

    public static native void initThinkingUserProperties();

    /**
     * Returns null when no activity exists. Every ThinkingData method here checks for that null
     * and skips its work.
     */
    private static ThinkingDataAdapter getThinkingData() {
        if (SugarActivity.gActivity != null) {
            return SugarActivity.gActivity.getThinkingData();
        }
        return null;
    }

    /**
     * Gives an empty string rather than null when there is no adapter.
     */
    public static String getThinkingDistinctId() {
        ThinkingDataAdapter adapter = getThinkingData();
        return (adapter != null) ? adapter.getDistinctId() : "";
    }

    /**
     * Unlike the direct gActivity.runOnUiThread calls elsewhere, this helper silently drops the
     * action when no activity exists.
     */
    private static void runOnUiThread(Runnable action) {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.runOnUiThread(action);
        }
    }

    public static native void trackFirebaseToken(String firebaseToken);

    public static native void trackFirebaseAnalyticsId();

    public static native void reportSNEventWithParams(String key, String value);

    public static native void openUrl(String url);

    /**
     * The token is forwarded only when the adapter reports that push is enabled.
     */
    public static void setThinkingFCMToken(String token) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            boolean enabled = adapter.isTAPushEnabled();
            if (enabled) {
                runOnUiThread(() -> adapter.setThinkingFCMToken(token));
            }
        }
    }

    public static void onThinkingEvent(String eventName) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> adapter.reportThinkingEvent(eventName));
        }
    }

    /**
     * The params text is parsed on the UI thread. If it is invalid JSON, a warning is logged and
     * the event is dropped.
     */
    public static void onThinkingEvent(String eventName, String eventParams) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> {
                try {
                    adapter.reportThinkingEventWithParams(eventName, new JSONObject(eventParams));
                } catch (JSONException e) {
                    Log.w("Sugar", "onThinkingEvent:" + e.getMessage());
                }
            });
        }
    }

    /**
     * Writes the same key to both Firebase and ThinkingData.
     */
    public static void setUserProperty(String key, String value) {
        Sugar.setFirebaseUserProperty(key, value);
        Sugar.setThinkingUserProperty(key, value);
    }

    /**
     * Firebase user properties take strings, so the int is sent as decimal text, for example 42
     * becomes "42". ThinkingData receives the int itself.
     */
    public static void setUserProperty(String key, int value) {
        Sugar.setFirebaseUserProperty(key, Integer.toString(value));
        Sugar.setThinkingUserProperty(key, value);
    }

    public static void setThinkingUserProperty(String key, String value) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> adapter.setThinkingUserProperty(key, value));
        }
    }

    public static void setThinkingUserProperty(String key, int value) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> adapter.setThinkingUserProperty(key, value));
        }
    }

    public static void setThinkingUserProperty(String key, double value) {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> adapter.setThinkingUserProperty(key, value));
        }
    }

    public static void showThinkingDeviceId() {
        ThinkingDataAdapter adapter = getThinkingData();
        if (adapter != null) {
            runOnUiThread(() -> adapter.showDeviceId(SugarActivity.gActivity));
        }
    }

    public static void pickImage() {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.pickImage();
        }
    }

    /**
     * Returns the API level number as text, for example "33", not the marketing release name.
     */
    public static String getOsVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public static String getModel() {
        return Utils.getDeviceName();
    }

    public static String getBuild() {
        return SugarActivity.gActivity.getBuild();
    }

    /**
     * Returns the default time zone id and the default locale's country code. The country code can
     * be empty when the locale has no country.
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Maps the active network to one of four labels: offline, wifi, mobile or other.
     */
    public static String getNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) SugarActivity.gActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network or one that is not connected counts as offline.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "offline";
        }

        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }

        if (type == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }

        // Any connected transport other than Wi-Fi and mobile, such as Ethernet, ends up here.
        return "other";
    }

    public static void vibrateOneShot(long millis, int amplitude) {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.vibrateOneShot(millis, amplitude);
        }
    }

    public static void vibrate() {
        if (SugarActivity.gActivity != null) {
            SugarActivity.gActivity.vibrate();
        }
    }

    /**
     * Launches an intent without letting this app handle it. Only handlers from other packages are
     * kept, and every exception is caught and logged, so callers never see a failure.
     */
    private static void safeStartActivity(Intent intent) {
        try {
            List<Intent> targetIntents = new ArrayList<>();
            final Set<String> targetPackages = new HashSet<>();
            final PackageManager packageManager = SugarActivity.gActivity.getPackageManager();
            // Collects every activity that can handle the intent. Each handler from another
            // package becomes its own copy of the intent pinned to that package.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : activities) {
                final String packageName = resolveInfo.activityInfo.packageName;
                if (!packageName.equals(SugarActivity.gActivity.getPackageName())) {
                    final Intent targetIntent = new Intent(intent);
                    targetIntent.setPackage(packageName);
                    targetPackages.add(packageName);
                    targetIntents.add(targetIntent);
                }
            }

            // Returns without starting anything when nothing resolves, or when this app is the
            // only handler.
            ResolveInfo defaultActivity = packageManager.resolveActivity(intent, 0);
            if (defaultActivity == null || targetPackages.isEmpty()) {
                return;
            }

            // If the resolved default belongs to one of the external packages, that default is a
            // concrete app, so the original intent is started directly. Otherwise, for example
            // when the default is a system picker or this app, a chooser is built.
            final boolean noSpecifiedActivities = targetPackages.contains(defaultActivity.activityInfo.packageName);
            if (noSpecifiedActivities) {
                startActivityChecked(SugarActivity.gActivity, intent);
            } else {
                // The first pinned intent becomes the chooser's main target, and the rest are
                // offered as extra initial choices. With two browsers A and B, A is the main
                // target and B is listed in EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
                startActivityChecked(SugarActivity.gActivity, chooserIntent);
            }
        } catch (Exception e) {
            Log.e("Sugars", "startActivity", e);
        }
    }

    /**
     * Delegates to IOUtils, using the activity as the context.
     */
    public static boolean copyAssetToCache(String assetPath, String cacheFileName) {
        return IOUtils.copyAssetToCache(SugarActivity.gActivity, assetPath, cacheFileName);
    }

    /**
     * An IOException is printed and turned into a null result, so callers must handle null.
     */
    public static byte[] readZipEntry(String archive, String entry)  {
        try {
            return IOUtils.readZipEntry(SugarActivity.gActivity, archive, entry);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersion() {
        return SugarActivity.gActivity.getVersion();
    }

    public static long getFreeDiskSpaceInBytes() {
        return SugarActivity.gActivity.getFreeDiskSpaceInBytes();
    }

    public static String getGoogleAdId() {
        return SugarActivity.gActivity.getGoogleAdId();
    }

    /**
     * Reads a string from the application's manifest meta-data under the key shown. If the package
     * lookup fails, it returns an empty string.
     */
    public static String getChannel() {
        ApplicationInfo appInfo;
        try {
            PackageManager pm = SugarActivity.gActivity.getPackageManager();
            appInfo = pm.getApplicationInfo(SugarActivity.gActivity.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike safeStartActivity, this lets startActivity exceptions such as
     * ActivityNotFoundException reach the caller, which is what openInstagram relies on.
     */
    static public void startActivityChecked(Context context, Intent intent) {
        // Logs a fixed marker string through the Logger before every launch attempt, including
        // ones with a null intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored rather than passed to startActivity.
        if (intent == null)
            return;
        context.startActivity(intent);
    }
}
