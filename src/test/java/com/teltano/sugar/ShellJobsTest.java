/*
 * Checks the Sugar calls the game makes into the app under Robolectric. Each test calls Sugar or
 * the activity, idles GameConsole so posted work runs, and then checks Robolectric shadows, lines
 * logged under the "StandIn" tag, or the game callbacks recorded in GameConsole.calls. start()
 * clears the log after starting the activity, so lines logged during startup never reach the
 * assertions. stop() removes the remoteconfig.file property, which only the remote config test
 * sets.
 */
package com.teltano.sugar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.ProfileInformationCache;
import com.facebook.login.LoginClient;
import com.teltano.stats.Stats;
import com.union.game.AppActivity;
import com.union.game.R;
import com.union.game.console.GameConsole;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        GameConsole.calls.clear();
        controller = GameConsole.start();
        activity = controller.get();
        ShadowLog.clear();
    }

    @After
    public void stop() {
        System.clearProperty("remoteconfig.file");
    }

    /**
     * Joins all messages under the tag with newlines, so one contains check can search them and a
     * failed assertion prints the whole log.
     */
    private static String standInLog() {
        return ShadowLog.getLogsForTag("StandIn").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Registers an activity in the shadow package manager that resolves this intent, so the app
     * finds something able to open it.
     */
    private ResolveInfo resolveTo(String packageName, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        return info;
    }

    @Test
    public void analyticsReachFirebaseAdjustThinkingDataAndTheGame() {
        Sugar.onFirebaseEvent("level_end", "{\"level\":3}");
        // An event with a value and currency logs its revenue as 2.0 USD; the empty parameter
        // string that follows logs revenue=null.
        Sugar.onAdjustEvent("tokrev", "{\"value\":2,\"currency\":\"USD\"}");
        Sugar.onAdjustEvent("tokplain", "");
        Sugar.onFacebookEvent("fb_level", "{\"level\":3}");
        Bundle params = new Bundle();
        params.putString("k", "v");
        // Stats events go both to ThinkingData and to the game, with the Bundle written as JSON.
        Stats.onEvent("stat_evt", params);
        Sugar.setUserProperty("vip", 3);
        GameConsole.idle();

        String log = standInLog();
        assertTrue(log, log.contains("FirebaseAnalytics logEvent level_end Bundle[{level=3}]"));
        assertTrue(log, log.contains("Adjust trackEvent token=tokrev revenue=2.0 USD"));
        assertTrue(log, log.contains("Adjust trackEvent token=tokplain revenue=null"));
        assertTrue(log, log.contains("ThinkingData event stat_evt {\"k\":\"v\"}"));
        assertTrue(log, log.contains("FirebaseAnalytics setUserProperty vip=3"));
        assertTrue(log, log.contains("ThinkingData userProperty vip=3"));
        assertTrue(GameConsole.calls.contains("game <- reportSNEventWithParams(stat_evt, {\"k\":\"v\"})"));
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        assertEquals("35", Sugar.getOsVersion());
        assertEquals("google", Sugar.getChannel());
        assertEquals("com.union.game", Sugar.getPackage());
        assertEquals("1.0.0", Sugar.getVersion());
        assertEquals("1", Sugar.getBuild());
        assertNotNull(Sugar.getAdjustId());
        assertEquals(android.view.ViewConfiguration.getLongPressTimeout(), Sugar.getLongPressTimeOut());
        assertTrue(Sugar.getScaledTouchSlop() > 0);

        // Reports not installed until the shadow package manager has the package installed.
        assertTrue(!Sugar.isAppInstalled("com.other.game"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(Sugar.isAppInstalled("com.other.game"));

        Sugar.vibrate();
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Copying an asset that doesn't exist returns false.
        assertTrue(!Sugar.copyAssetToCache("missing.bin", new File(activity.getCacheDir(), "x").getPath()));
    }

    @Test
    public void linksOpenInOtherAppsAndShareFallsBackToTheDefaultAdapter() {
        // Share type 3 with an empty image path sends plain text inside a chooser, the content and
        // the link joined by one space.
        Sugar.share(3, "title", "content", "", "https://game.example/share");
        GameConsole.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("content https://game.example/share", shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://game.example/news"));
        Sugar.openLink("https://game.example/news");
        GameConsole.idle();
        // With no activity resolving the link, openLink starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity()); // nothing can open it yet
        resolveTo("com.browser", view);
        Sugar.openLink("https://game.example/news");
        GameConsole.idle();
        assertEquals("https://game.example/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // Exit finishes the activity.
        Sugar.exit();
        GameConsole.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInAnswersTheGame() throws Exception {
        Sugar.signInFacebook();
        GameConsole.idle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Facebook's login screen answers with the user's token; the SDK holds that user's profile
        LoginClient.Request request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fbtoken", request.getApplicationId(), "uid", request.getPermissions(), null, null, null, null, null, null);
        // Putting the profile in the SDK's cache lets the name be found without a network call.
        ProfileInformationCache.putProfileInformation("fbtoken", new JSONObject().put("id", "uid").put("name", "Ann"));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.Companion.createTokenResult(request, token)));
        GameConsole.idle();
        assertTrue(GameConsole.calls.contains("game <- onFacebookSignInRsp(uid, Ann, , fbtoken)"));

        Sugar.signInFacebook();
        GameConsole.idle();
        // A canceled Facebook login answers the game with four empty fields.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        GameConsole.idle();
        assertTrue(GameConsole.calls.contains("game <- onFacebookSignInRsp(, , , )"));

        Sugar.signInGoogle();
        GameConsole.idle();
        assertEquals(SugarActivity.REQUEST_CODE_SIGN_IN_GOOGLE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A canceled Google sign-in answers the game with empty fields too.
        activity.onActivityResult(SugarActivity.REQUEST_CODE_SIGN_IN_GOOGLE, Activity.RESULT_CANCELED, new Intent());
        GameConsole.idle();
        assertTrue(GameConsole.calls.contains("game <- onGoogleSignInRsp(, , , )"));
    }

    @Test
    public void imagesAnswerTheGame() throws Exception {
        Sugar.pickImage();
        GameConsole.idle();
        assertEquals(SugarActivity.REQUEST_CODE_PICK_IMAGE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A canceled pick answers with an empty path and code 1.
        activity.onActivityResult(SugarActivity.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_CANCELED, new Intent());
        GameConsole.idle();
        assertTrue(GameConsole.calls.contains("game <- onImagePicked(, 1)"));

        // a picture smaller than the limit in pixels (though not in bytes) is copied as it is
        BufferedImage picture = new BufferedImage(900, 500, BufferedImage.TYPE_INT_RGB);
        Picked.file = new File(activity.getCacheDir(), "picked.png");
        ImageIO.write(picture, "png", Picked.file);
        // The picked file is served through the Picked provider under the "picked" authority, as a
        // real picker's content uri would be.
        Robolectric.setupContentProvider(Picked.class, "picked");
        activity.onActivityResult(SugarActivity.REQUEST_CODE_PICK_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/picked.png")));
        GameConsole.idle();
        File copy = new File(activity.getFilesDir(), "picked.png");
        assertTrue(GameConsole.calls.contains("game <- onImagePicked(" + copy.getPath() + ", 0)"));
        // The copy in the files directory has the same length as the source, showing it was not
        // re-encoded.
        assertEquals(Picked.file.length(), copy.length());

        File image = new File(activity.getCacheDir(), "shot.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Fixes the id the shadow resolver gives the inserted row, so the app's write lands in the
        // stream registered below.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new BufferedOutputStream(saved));
        Sugar.saveImageToGallery(image.getPath(), "Game", "shot.jpg");
        GameConsole.idle();
        assertTrue(GameConsole.calls.toString(), GameConsole.calls.contains("game <- onImageSaved(0)"));
        assertEquals(3, saved.size()); // written out and closed
    }

    /**
     * Minimal provider for the picked image: query returns one row holding the file's display
     * name, and openFile opens that file read-only. The file must be set before the provider is
     * used.
     */
    public static class Picked extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void notificationsAskAtMostThreeTimesAndScheduleThroughTheActivity() {
        // Four requests are made, but the stored count stops at 3 and the notification permission
        // is then treated as rejected.
        for (int i = 0; i < 4; i++) {
            Sugar.requestNotificationPermission();
            GameConsole.idle();
        }
        assertEquals(3, activity.getSharedPreferences("Sugar", Context.MODE_PRIVATE).getInt("push_req_count", 0));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Sugar.isNotificationRejected());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Scheduling sets one alarm and cancelling the same id removes it.
        Sugar.scheduleNotification(7, 60, "Come back", "Your reward waits", false);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Sugar.cancelNotification(7);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // a push tapped while the game runs
        controller.newIntent(new Intent().putExtra("page", "event/43"));
        GameConsole.idle();
        assertTrue(GameConsole.calls.contains("game <- openUrl(https://push.game.example/event/43)"));
    }

    @Test
    public void remoteConfigGivesDefaultsThenFetchedValues() throws Exception {
        // Before any fetch, the value comes from the defaults.
        assertEquals("30", Sugar.getStringConfig("ad_open_bg_interval"));
        File fetched = File.createTempFile("remoteconfig", ".properties");
        Files.writeString(fetched.toPath(), "ad_open_bg_interval=60\n");
        // The property points remote config at this properties file, whose value then replaces the
        // default once initRemoteConfig runs.
        System.setProperty("remoteconfig.file", fetched.getPath());
        boolean[] told = {false};
        activity.setRemoteConfigListener(() -> told[0] = true);
        activity.initRemoteConfig(R.xml.remote_config_defaults);
        GameConsole.idle();
        assertTrue(told[0]);
        assertEquals(60, Sugar.getIntConfig("ad_open_bg_interval"));

        // The game is sent the Firebase token stored in the default preferences.
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("firebase_token", "");
        assertTrue(GameConsole.calls.contains("game <- trackFirebaseToken(" + token + ")"));
    }
}
