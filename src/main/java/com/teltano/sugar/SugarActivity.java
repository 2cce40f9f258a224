/*
 * Connects a Cocos2d-x game to Android and third-party services: image picking and saving, in-app
 * payment, Google and social sign-in, notification permission, push tokens, analytics IDs,
 * vibration and deep links. Calls from the game arrive on public or static methods and are moved
 * to the UI thread where needed. Results go back through sendGLAction or runOnGLThread into static
 * Sugar callbacks. The static gActivity reference is set in onCreate and cleared in onDestroy, and
 * the static helpers depend on it. Request codes tie each outgoing permission request or activity
 * launch to its handling in onRequestPermissionsResult or onActivityResult.
 */
package com.teltano.sugar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;
import androidx.annotation.XmlRes;
import androidx.documentfile.provider.DocumentFile;
import androidx.webkit.WebViewCompat;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.snebula.ta.ThinkingDataAdapter;
import com.teltano.ad.BaseAdActivity;
import com.teltano.iap.Pay;
import com.teltano.signin.GoogleSignIn;
import com.teltano.sns.DefaultSnsAdapter;
import com.teltano.sns.SnsAdapter;
import com.teltano.stats.InstallReferrerTracker;
import com.teltano.stats.Stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Subclasses must supply notification scheduling, version and build strings. mPay is protected and
 * never assigned here, so until a subclass sets it every payment call takes its null fallback.
 */
@SuppressLint("Registered")
public abstract class SugarActivity extends BaseAdActivity {
    /**
     * These codes are matched in onActivityResult and onRequestPermissionsResult. Any activity
     * result whose code is not PICK_IMAGE or SIGN_IN_GOOGLE is forwarded to every registered SNS
     * adapter.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 100;
    public static final int REQUEST_CODE_SIGN_IN_GOOGLE = 200;
    public static final int REQUEST_CODE_SAVE_IMAGE = 300;
    public static final int REQUEST_CODE_PUSH_PERMISSION = 400;

    /**
     * Key in the private "Sugar" preferences file. It holds how many times the notification
     * permission dialog has been requested, and requestNotificationPermission stops asking at 3.
     */
    private static final String PREF_KEY_NOTIFICATION_REQUEST_COUNT = "push_req_count";

    /**
     * Result codes sent to Sugar.onImagePicked and Sugar.onImageSaved. Changing a value changes
     * the number the game receives.
     */
    private static final int OPERATION_NO_ERROR = 0;
    private static final int OPERATION_CANCEL = 1;
    private static final int OPERATION_DENIED = 2;
    private static final int OPERATION_COPY_FAILED = 3;

    /**
     * The limit is a pixel budget, not a per-side limit: any image with more than 1000 * 1668 =
     * 1,668,000 pixels is scaled down before it is stored.
     */
    private static final int PIC_MAX_WIDTH = 1000;
    private static final int PIC_MAX_HEIGHT = 1668;

    /**
     * Assigned only in onCreate, and only for a task-root activity whose native libraries loaded.
     * Cleared in onDestroy. Apart from saveImageToGallery(String, String, String), the static
     * helpers dereference it without a null check.
     */
    public static SugarActivity gActivity;
    /**
     * Static, so it is shared by every instance. It is false from the moment a permission result
     * arrives until one second later.
     */
    private static boolean mAllowOpenAd = true;
    protected Pay mPay;
    private GoogleSignIn mGoogleSignIn;
    private final SparseArray<SnsAdapter> mSnsAdapters = new SparseArray<>();
    private SnsAdapter mDefaultSnsAdapter;
    private String mGoogleAdId;
    private String mFirebaseAnalyticsId;
    /**
     * Arguments of a save that is waiting for the write-permission dialog.
     * onRequestPermissionsResult uses them and then resets them to empty strings. A second save
     * requested before the answer overwrites them.
     */
    private String mSaveImageTempFile;
    private String mSaveImageFolder;
    private String mSaveImageName;
    /**
     * Stays null until onCreate runs, so getScaledTouchSlop falls back to 10 before that.
     */
    private ViewConfiguration mViewConfiguration = null;
    private RemoteConfigListener mRemoteConfigListener;

    /**
     * WRITE_EXTERNAL_STORAGE is only a runtime permission on API 23 to 28. Below 23 it is granted
     * at install, and from 29 saves go through MediaStore, so both cases return true. Inside that
     * range gActivity must be non-null.
     */
    public static boolean checkWriteImagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return gActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The body is empty, so every debug call does nothing, although its message string is still
     * built.
     */
    private static void debug(String msg) {
    }

    /**
     * AdvertisingIdClient blocks and may not be called on the main thread, so the lookup runs on
     * an AsyncTask. mGoogleAdId stays null when limit-ad-tracking is on or the lookup throws.
     */
    private static class AdIdFetchTask extends AsyncTask<SugarActivity, Void, Void> {
        @Override
        protected Void doInBackground(SugarActivity... activities) {
            try {
                SugarActivity activity = activities[0];
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    activity.mGoogleAdId = adInfo.getId();
                }
            } catch (Exception exp) {
                Log.d("GoogleAdId", "Failed to get ad id:" + exp.getMessage());
            }
            return null;
        }
    }

    /**
     * Compares against the last token stored under "firebase_token" in the default shared
     * preferences, which is a different file from getPrefs. When nothing is stored yet, the
     * default is an empty string, so any non-empty token counts as new.
     */
    private boolean isNewFirebaseToken(String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String oldToken = sp.getString("firebase_token", "");
        boolean changed = !oldToken.equals(token);
        debug((changed ? "new token" : "token not changed") + "(oldToken:" + oldToken + ")");
        return changed;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("Sugar", Context.MODE_PRIVATE);
    }

    private int getNotificationPermissionRequestCount() {
        return getPrefs().getInt(PREF_KEY_NOTIFICATION_REQUEST_COUNT, 0);
    }

    /**
     * Reads the count, increments it and writes it back. apply() writes asynchronously, but the
     * in-memory value updates at once, so an immediate re-read sees the new count.
     */
    private void addNotificationPermissionRequestCount() {
        int count = getNotificationPermissionRequestCount();
        getPrefs().edit().putInt(PREF_KEY_NOTIFICATION_REQUEST_COUNT, ++count).apply();
    }

    /**
     * Records the WebView provider package and version as Crashlytics keys, or "none" and "0.0"
     * when no provider is reported. An IllegalStateException from Crashlytics, such as when
     * Firebase is not set up, is logged so onCreate keeps going.
     */
    private void checkWebViewVersion() {
        String packageName = "none";
        String versionName = "0.0";

        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(this);
        if (packageInfo != null) {
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
        }
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("webview_package", packageName);
            crashlytics.setCustomKey("webview_version", versionName);
        } catch (IllegalStateException e) {
            Log.d("SugarActivity", e.getMessage());
        }
    }

    /**
     * Returns early if the permission is already granted. Also returns without asking when the
     * system says a rationale should be shown. Otherwise it asks only while the stored count is 0,
     * 1 or 2, so across launches the dialog appears at most three times. The answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_PUSH_PERMISSION.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void requestNotificationPermission() {
        if (isNotificationPermissionGranted()) return;

        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            debug("shouldShowRequestPermissionRationale => true");
            return;
        }

        int requestCount = getNotificationPermissionRequestCount();
        if (requestCount < 3) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_PUSH_PERMISSION);
            addNotificationPermissionRequestCount();
            Stats.onEvent("Notification_request");
        }
    }

    public abstract void scheduleNotification(int id, int time,
                                              String title, String desc,
                                              boolean repeat);

    public abstract void cancelNotification(int key);

    public FrameLayout getRootLayout() {
        return mFrameLayout;
    }

    /**
     * Returns the system touch slop in pixels after onCreate, and a fixed 10 before it.
     */
    public int getScaledTouchSlop() {
        if (mViewConfiguration != null)
            return mViewConfiguration.getScaledTouchSlop();
        return 10;
    }

    public abstract String getVersion();

    /**
     * Does nothing when the inherited root layout is null.
     */
    public void performHapticFeedback() {
        FrameLayout layout = getRootLayout();
        if (layout != null) {
            layout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    public abstract String getBuild();

    public int getLongPressTimeOut() {
        return ViewConfiguration.getLongPressTimeout();
    }

    public boolean isOpenAdAllowed() {
        return mAllowOpenAd;
    }

    /**
     * Created lazily and then reused, so handleActivityResult in onActivityResult reaches the same
     * instance that started the sign-in.
     */
    private GoogleSignIn getGoogleSignIn() {
        if (mGoogleSignIn == null)
            mGoogleSignIn = new GoogleSignIn(this);
        return mGoogleSignIn;
    }

    public void signInGoogle() {
        getGoogleSignIn().signIn();
    }

    public void signOutGoogle() {
        getGoogleSignIn().signOut();
    }

    /**
     * Like the other notify methods, it hands the Sugar call to sendGLAction, so the game receives
     * it on its own thread and not on the caller's.
     */
    public void notifyIapRestoreFinish() {
        sendGLAction(new Runnable() {
            @Override
            public void run() {
                Sugar.onIapRestoreFinish();
            }
        });
    }

    public void notifyPayResult(final String productId, final boolean success,
                                final int errorCode, final String errorMsg) {
        sendGLAction(new Runnable() {
            @Override
            public void run() {
                Sugar.onPayResult(productId, success, errorCode, errorMsg);
            }
        });
    }

    public void notifySubscriptionExpired(final String productId, final boolean expired) {
        sendGLAction(new Runnable() {
            @Override
            public void run() {
                Sugar.setSubscriptionExpired(productId, expired);
            }
        });
    }

    /**
     * errMsg and name are not passed on: Sugar receives uid, an empty string, an empty string and
     * token.
     */
    public void notifyFacebookSignInRsp(final String uid, final String name,
                                        final String token, final String errMsg) {
        sendGLAction(() -> Sugar.onFacebookSignInRsp(uid, name, "", token));
    }

    /**
     * Does nothing when no payment object exists. Otherwise it consumes on the UI thread.
     */
    public void consumePurchase(final String purchaseToken) {
        if (mPay == null) return;
        runOnUiThread(() -> mPay.consume(purchaseToken));
    }

    /**
     * With no payment object, the finish callback is still sent, so the game gets a
     * restore-finished notice on this path too.
     */
    public void restorePurchase() {
        if (mPay == null) {
            notifyIapRestoreFinish();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.restorePurchase();
            }
        });
    }

    /**
     * With no payment object, the game gets a failed result with error code -1 and message
     * "payment_invalid" instead of a purchase flow.
     */
    public void pay(final String productId) {
        if (mPay == null) {
            notifyPayResult(productId, false, -1, "payment_invalid");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPay.pay(productId);
            }
        });
    }

    /**
     * These price getters return null or 0 when no payment object exists.
     */
    public String getPrice(String productId) {
        return mPay == null ? null : mPay.getPrice(productId);
    }

    public String getCurrencyCode(String productId) {
        return mPay == null ? null : mPay.getCurrencyCode(productId);
    }

    public long getMicroPrice(String productId) {
        return mPay == null ? 0L : mPay.getMicroPrice(productId);
    }

    public SnsAdapter getDefaultSnsAdapter() {
        return mDefaultSnsAdapter;
    }

    public String getGoogleAdId() {
        return mGoogleAdId;
    }

    /**
     * Returns null for a type that was never registered. registerSnsAdapter replaces any adapter
     * already stored under the same type.
     */
    public SnsAdapter getSnsAdapter(int pluginType) {
        return mSnsAdapters.get(pluginType);
    }

    public void registerSnsAdapter(int type, SnsAdapter snsAdapter) {
        mSnsAdapters.put(type, snsAdapter);
    }

    /**
     * Reports the free bytes on the primary external storage volume.
     */
    long getFreeDiskSpaceInBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return stat.getAvailableBytes();
    }

    /**
     * Starts the picker on the UI thread. The result comes back through onActivityResult under
     * REQUEST_CODE_PICK_IMAGE.
     */
    public void pickImage() {
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            SugarActivity.startActivityForResult(this, intent, REQUEST_CODE_PICK_IMAGE);
        });
    }

    /**
     * Copies the picked image into the Cocos2d-x writable directory under its display name, then
     * reports the path and a code. Outcomes: cancel or an unsupported name gives OPERATION_CANCEL
     * with an empty path; a null URI, a null DocumentFile or an unusable name gives
     * OPERATION_NO_ERROR with an empty path; a successful copy gives OPERATION_NO_ERROR with the
     * full path. If decoding returns null, the code stays OPERATION_CANCEL but the path is still
     * sent.
     */
    private void handleImagePickerResult(int resultCode, Intent data) {
        int copyErrorCode = OPERATION_CANCEL;
        String fileName = "";
        String destPath = "";
        try {
            // A null data intent throws here. The generic Exception handler catches it, so the
            // game still gets OPERATION_CANCEL with an empty path.
            Uri originalUri = data.getData();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (originalUri == null) {
                        copyErrorCode = OPERATION_NO_ERROR;
                        break;
                    }

                    DocumentFile documentFile = DocumentFile.fromSingleUri(Cocos2dxActivity.getContext(), originalUri);
                    if (documentFile == null) {
                        copyErrorCode = OPERATION_NO_ERROR;
                        break;
                    }
                    String name = documentFile.getName();
                    if (!Utils.isSupportedImage(name)) {
                        break;
                    }
                    // Keeps only the last path component of the display name, so the copy lands
                    // directly in the writable directory. An empty name, ".", and ".." are
                    // rejected.
                    name = new File(name).getName();
                    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                        copyErrorCode = OPERATION_NO_ERROR;
                        break;
                    }
                    String path = Cocos2dxHelper.getCocos2dxWritablePath();
                    destPath = path + "/" + name;
                    // The output file is opened, and so created or truncated, before decoding
                    // starts. A file therefore exists at destPath even when decoding fails.
                    try (FileOutputStream output = new FileOutputStream(destPath);
                         InputStream bmInput = getContentResolver().openInputStream(originalUri)) {
                        // Decoding consumes bmInput. That is why the unscaled branch opens a
                        // second stream to copy the original bytes unchanged.
                        Bitmap bm = BitmapFactory.decodeStream(bmInput);
                        if (bm != null) {
                            // Example: a 4000x3000 image has 12,000,000 pixels, which is over the
                            // budget. ratioW is 0.25 and ratioH is about 0.556, so the smaller
                            // ratio, 0.25, gives a 1000x750 JPEG at quality 80. A 1200x1300 image
                            // has 1,560,000 pixels and is copied unscaled even though it is wider
                            // than 1000.
                            if (bm.getWidth() * bm.getHeight() > PIC_MAX_WIDTH * PIC_MAX_HEIGHT) {
                                // too large: scale down to fit PIC_MAX_WIDTH x PIC_MAX_HEIGHT
                                float ratioW = (float) PIC_MAX_WIDTH / bm.getWidth();
                                float ratioH = (float) PIC_MAX_HEIGHT / bm.getHeight();
                                float ratio = Math.min(ratioW, ratioH);
                                Bitmap smallBm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * ratio), (int) (bm.getHeight() * ratio), false);
                                smallBm.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            } else {
                                // Images under the budget keep their original bytes and format.
                                // Only oversized images are re-encoded as JPEG.
                                try (InputStream input = getContentResolver().openInputStream(originalUri)) {
                                    IOUtils.copy(input, output);
                                }
                            }
                            copyErrorCode = OPERATION_NO_ERROR;
                        }
                    }
                    fileName = destPath;
                    break;
                case Activity.RESULT_CANCELED:
                    break;
                default:
                    copyErrorCode = OPERATION_NO_ERROR;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            copyErrorCode = OPERATION_COPY_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            sendImagePickerResult("", OPERATION_COPY_FAILED);
            throw t;
        }
        sendImagePickerResult(fileName, copyErrorCode);
    }

    private void sendImagePickerResult(final String fileName, final int result) {
        sendGLAction(() -> Sugar.onImagePicked(fileName, result));
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_CODE_SAVE_IMAGE.
     */
    public static void requestWriteImagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SAVE_IMAGE);
        }
    }

    /**
     * Three paths: API 29 and later writes through MediaStore with no permission. Older versions
     * with permission copy the file directly. Otherwise the arguments are stored and permission is
     * requested, and the save resumes in onRequestPermissionsResult. Every path that saves ends in
     * Sugar.onImageSaved.
     */
    public static void saveImageToGallery(String tempFile, String folder, String name) {
        if (gActivity == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageToGalleryQ(gActivity, tempFile, folder, name);
        } else if (checkWriteImagePermissions()) {
            saveImageToGallery(gActivity, tempFile, folder, name);
        } else {
            gActivity.mSaveImageTempFile = tempFile;
            gActivity.mSaveImageFolder = folder;
            gActivity.mSaveImageName = name;
            requestWriteImagePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Blocks open ads from the moment any permission result arrives. The delayed post at the
        // end turns them back on after 1000 ms on the inherited handler.
        mAllowOpenAd = false;

        // Only acts when a save is actually pending. The stored fields are reset afterwards
        // whether permission was granted or not.
        if (requestCode == REQUEST_CODE_SAVE_IMAGE
                && mSaveImageTempFile != null
                && !mSaveImageTempFile.isEmpty()) {
            if (checkWriteImagePermissions()) {
                saveImageToGallery(SugarActivity.gActivity, mSaveImageTempFile, mSaveImageFolder, mSaveImageName);
            } else {
                sendImageSaveResult(OPERATION_DENIED);
            }
            mSaveImageTempFile = "";
            mSaveImageFolder = "";
            mSaveImageName = "";
        } else if (requestCode == REQUEST_CODE_PUSH_PERMISSION) {
            // Reads the current permission state again instead of using grantResult.
            debug("notification granted => " + isNotificationPermissionGranted());
            if (isNotificationPermissionGranted()) {
                Stats.onEvent("Notification_granted");
            } else {
                Stats.onEvent("Notification_rejected");
            }
        }
        // open ads stay blocked for a second after the permission dialog
        mHandler.postDelayed(() -> mAllowOpenAd = true, 1000);
    }

    /**
     * Produces "label versionName(versionCode)", for example "Game 1.2.3(45)". Returns an empty
     * string if the package lookup fails.
     */
    @SuppressLint("DefaultLocale")
    public String getAppName() {
        String result = "";
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            result = String.format("%s %s(%d)", app.loadLabel(pm), packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only intents carrying a "taskId" extra are reported. "sTaskId" is sent as it is, even if it
     * is null.
     */
    private void reportNotificationClickIfNeed(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("taskId")) {
            Bundle bundle = new Bundle();
            bundle.putString("taskId", intent.getStringExtra("taskId"));
            bundle.putString("sTaskId", intent.getStringExtra("sTaskId"));
            Stats.onEvent("Notification_click", bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance that is not the task root stops right after super.onCreate. It skips
        // all setup and leaves gActivity unchanged.
        if (!isTaskRoot()) {
            return;
        }

        // nativeLibrariesLoaded is inherited. When it is false, the game cannot run, so a damage
        // screen is shown and this activity finishes.
        if (!nativeLibrariesLoaded) {
            SugarActivity.startActivity(this, new Intent(this, AppDamageActivity.class));
            finish();
            return;
        }
        gActivity = this;

        // Turning off event splitting and multi-touch means only one pointer reaches the game
        // view.
        mFrameLayout.setMotionEventSplittingEnabled(false);
        getGLSurfaceView();
        Cocos2dxGLSurfaceView.setMultipleTouchEnabled(false);
        getGLSurfaceView().setKeepScreenOn(true);
        mDefaultSnsAdapter = new DefaultSnsAdapter(this);
        mViewConfiguration = ViewConfiguration.get(this);
        new AdIdFetchTask().execute(this);

        InstallReferrerTracker.startIfNeed(this);

        // Once Firebase returns the app instance ID, it is stored and then copied to Crashlytics,
        // ThinkingData if present, and the game thread. isFirebaseEnabled guards the call so
        // FirebaseAnalytics is only used after Firebase has been initialized.
        final ThinkingDataAdapter thinkingData = getThinkingData();
        if (isFirebaseEnabled()) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.getAppInstanceId().addOnSuccessListener(id -> {
                mFirebaseAnalyticsId = id;
                FirebaseCrashlytics.getInstance().setUserId(mFirebaseAnalyticsId);
                if (thinkingData != null) thinkingData.setThinkingUserProperty("fir_instance_id", mFirebaseAnalyticsId);
                runOnGLThread(Sugar::trackFirebaseAnalyticsId);
            });
        }
        if (thinkingData != null && thinkingData.isTAPushEnabled()) {
            Sugar.initThinkingUserProperties();
        }
        checkWebViewVersion();
        trackFirebaseToken();
        reportNotificationClickIfNeed(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reports notification clicks for intents delivered to the already running activity, which
        // onCreate does not see.
        reportNotificationClickIfNeed(intent);
    }

    ThinkingDataAdapter getThinkingData() {
        return BaseApp.getApp().getThinkingData();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so destroying an older instance does
        // not wipe a newer one.
        if (gActivity == this) {
            gActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Inserts a pending MediaStore row under Pictures/folder, copies the file into it, then clears
     * IS_PENDING and the expiry so the image becomes visible. The expiry is 24 hours later in
     * seconds: for current = 1,000,000,000 ms, DATE_ADDED is 1,000,000 and DATE_EXPIRES is
     * 1,086,400. A row left pending is removed by the system after that time.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void saveImageToGalleryQ(Context context, String filePath, String folder, String file) {
        long current = System.currentTimeMillis();

        String path = Environment.DIRECTORY_PICTURES + File.separator + folder;
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, path);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, current / 1000L);
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, current / 1000L);
        contentValues.put(MediaStore.MediaColumns.DATE_EXPIRES, (current + 24 * 60 * 60 * 1000) / 1000L);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = null;
        int errorCode = OPERATION_NO_ERROR;
        ContentResolver resolver = context.getContentResolver();
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A null URI is turned into an IOException so it reaches the same failure path as a
            // failed copy.
            if (uri == null) throw new IOException("insert failed");
            try (InputStream input = new FileInputStream(filePath);
                 OutputStream output = resolver.openOutputStream(uri)) {
                IOUtils.copy(input, output);
            }

            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uri, contentValues, null, null);
        } catch (IOException e) {
            // The two-argument delete(Uri, Bundle) exists only from API 30. On API 29 a failed
            // pending row is left for the system to remove when it expires.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(uri, null);
            }
            errorCode = OPERATION_COPY_FAILED;
        }
        // Reports through gActivity, so this static method expects an activity to exist.
        gActivity.sendImageSaveResult(errorCode);
    }

    /**
     * Writes directly into the public Pictures/folder directory and overwrites any file with the
     * same name. It then broadcasts a media scan for the file so gallery apps pick it up.
     */
    public static void saveImageToGallery(Context context, String filePath, String folder, String file) {
        String storePath = Environment.DIRECTORY_PICTURES + File.separator + folder;
        File dir = Environment.getExternalStoragePublicDirectory(storePath);
        int errorCode;
        File outputFile = new File(dir, file);
        try {
            //Create a new file if not existed
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
                outputFile.createNewFile();
            }

            try (FileInputStream inputStream = new FileInputStream(filePath);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                IOUtils.copy(inputStream, outputStream);
                outputStream.flush();
            }
            Uri uri = Uri.fromFile(outputFile);
            gActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            errorCode = SugarActivity.OPERATION_NO_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SugarActivity.OPERATION_COPY_FAILED;
        }
        gActivity.sendImageSaveResult(errorCode);
    }

    private void sendImageSaveResult(final int errorCode) {
        sendGLAction(new Runnable() {
            @Override
            public void run() {
                Sugar.onImageSaved(errorCode);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to DetectTouchUtils before normal dispatch. The return value comes only
        // from the normal dispatch.
        DetectTouchUtils.activityOnTouch("org.coco2dx", ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            handleImagePickerResult(resultCode, data);
        } else if (requestCode == REQUEST_CODE_SIGN_IN_GOOGLE) {
            getGoogleSignIn().handleActivityResult(data);
        } else {
            // Each registered adapter receives every unmatched result, so each adapter must filter
            // by its own request code.
            for (int i = 0; i < mSnsAdapters.size(); i++) {
                int plugin = mSnsAdapters.keyAt(i);
                mSnsAdapters.get(plugin).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mVisible is inherited. isVisible reads it, and it is cleared here on every pause.
        mVisible = false;
    }

    /**
     * Does not open the browser here. The URL goes to Sugar.openUrl on the game thread.
     */
    public void openUrl(final String url) {
        sendGLAction(new Runnable() {
            @Override
            public void run() {
                Sugar.openUrl(url);
            }
        });
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Checked in order, and the first hit wins: the "page" extra, then the ThinkingData push path
     * when ThinkingData push is on, then the intent's data URI.
     */
    protected void handleIntent(Intent i) {
        if (i == null) return;

        if (openUrlInPush(i.getStringExtra("page"))) return;
        final ThinkingDataAdapter thinkingData = getThinkingData();
        if (thinkingData != null && thinkingData.isTAPushEnabled() && openUrlInPush(thinkingData.getPushUrlPath(i))) {
            return;
        }

        String url = i.getDataString();
        if (!TextUtils.isEmpty(url)) openUrl(url);
    }

    /**
     * Trims the value. Anything not starting with "http" is treated as a relative path and
     * appended to the fixed push base address, so " event/1 " becomes the base followed by
     * "event/1". Returns true whenever a URL was opened.
     */
    private boolean openUrlInPush(String url) {
        if (TextUtils.isEmpty(url)) return false;
        url = url.trim();
        if (!url.startsWith("http")) url = "https://push.game.example/" + url;
        openUrl(url);
        return true;
    }

    /**
     * 3600 seconds means at most one network fetch per hour. activate() applies values fetched
     * earlier right away. The completion listener fires on success or failure, so the stored
     * listener is notified either way. A listener set after completion misses the call.
     */
    protected void initRemoteConfig(@XmlRes int defaults) {
        if (!isFirebaseEnabled()) return;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(defaults);
        remoteConfig.activate();
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            Log.d("SugarActivity", "firebase remote config fetched, initializeAds");
            if (mRemoteConfigListener != null) {
                mRemoteConfigListener.onFirebaseRemoteConfigFetched();
            }
        });
    }

    public void setRemoteConfigListener(RemoteConfigListener listener) {
        mRemoteConfigListener = listener;
    }

    /**
     * Below API 33 notifications need no runtime permission, so this is always true there.
     */
    public boolean isNotificationPermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True once at least one FirebaseApp exists for this context. Every Firebase call here is
     * guarded by it.
     */
    protected boolean isFirebaseEnabled() {
        return !FirebaseApp.getApps(this).isEmpty();
    }

    /**
     * Opens this app's notification settings page as a new task, started on the UI thread.
     */
    public void openNotificationSetting() {
        runOnUiThread(() -> {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SugarActivity.startActivity(this, i);
        });
    }

    /**
     * Opens the system app-details page for this package through a "package:" URI. Any exception
     * from the launch is only printed.
     */
    public void openSetting() {
        gActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse("package:" + gActivity.getPackageName());
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    launchActivity(SugarActivity.this, i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Logs the launch for SafeDK, without the brand-safety ad click check.
            private void launchActivity(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * On API 26 and later this is a 250 ms pulse at amplitude 40 on the 1 to 255 scale. Older
     * devices get 250 ms without an amplitude.
     */
    public void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(250, 40));
        } else {
            v.vibrate(250);
        }
    }

    /**
     * createOneShot rejects a non-positive duration or an amplitude outside 1 to 255 (except the
     * default constant). That IllegalArgumentException is caught and logged here.
     */
    public void vibrateOneShot(long duration, int amplitude) {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                v.vibrate(duration);
            }
        } catch (Exception e) {
            Log.d("VibrationEffect", "Failed to create one shot:" + e.getMessage());
        }
    }

    /**
     * Returns null here, so there is no web client ID unless a subclass overrides this.
     */
    public String getGoogleWebClientId() {
        return null;
    }

    /**
     * A non-empty token that differs from the stored one is sent to Adjust, stored, and passed to
     * the game thread. ThinkingData, when its push is on, receives the token on every success,
     * changed or not. A failure only reaches the no-op debug.
     */
    public void trackFirebaseToken() {
        if (!isFirebaseEnabled()) return;
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    debug("retrieve token successful : " + token);
                    if (!TextUtils.isEmpty(token) && isNewFirebaseToken(token)) {
                        Adjust.setPushToken(token, this);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit().putString("firebase_token", token).apply();
                        runOnGLThread(() -> Sugar.trackFirebaseToken(token));
                    }
                    final ThinkingDataAdapter thinkingData = getThinkingData();
                    if (thinkingData != null && thinkingData.isTAPushEnabled()) {
                        thinkingData.setThinkingFCMToken(token);
                    }
                })
                .addOnFailureListener(err -> debug("FirebaseMessaging token failed: " + err.getMessage()));
    }

    public String getFirebaseAnalyticsId() { return mFirebaseAnalyticsId; }

    public String getAdjustId() {
        return Adjust.getAdid();
    }

    // Logs the launch and runs SafeDK's brand-safety ad click check before starting the activity.
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns silently, so no onActivityResult follows for that request code.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        activity.startActivityForResult(intent, requestCode);
    }

    // Logs the launch and runs SafeDK's brand-safety ad click check before starting the activity.
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // These static overloads take the context as their first argument. Calls such as
        // SugarActivity.startActivity(this, intent) therefore go through this ad-click check, not
        // the inherited instance method.
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        context.startActivity(intent);
    }
}
