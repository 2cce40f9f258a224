/*
 * Main game activity: when it is gActivity it reads SKU-to-Adjust-token pairs and ad unit ids from
 * resources, sets up Google Play billing, the ad provider, a Facebook SNS adapter and remote
 * config defaults, then passes the launch intent to handleIntent. scheduleNotification arms an
 * AlarmManager broadcast keyed by the notification id, NotificationReceiver later posts the
 * notification under that same id, and tapping it reopens this activity with a taskId extra.
 */
package com.union.game;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.adsdk.android.ads.OxAdSdkManager;
import com.teltano.ad.AdConfig;
import com.teltano.ad.OxAdProvider;
import com.teltano.ad.UnitIds;
import com.teltano.iap.GooglePay;
import com.teltano.iap.GooglePayV2;
import com.teltano.sns.FacebookSnsAdapter;
import com.teltano.sugar.SugarActivity;

import java.util.HashMap;
import java.util.Map;

public class AppActivity extends SugarActivity {
    private static final String NOTIFICATION_CHANNEL = "game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any instance other than gActivity stops here and skips all the billing, ad and intent
        // setup below.
        if (gActivity != this) return;

        Map<String, String> skuToAdjustToken = new HashMap<>();
        for (String item : getResources().getStringArray(R.array.iap_adjust_tokens)) {
            // Entries look like sku:token, and the limit of 2 splits at the first colon only, so
            // "gem:ab:c" maps gem to "ab:c"; an entry with no colon throws at pair[1], and a
            // repeated sku keeps its last token.
            String[] pair = item.split(":", 2);
            skuToAdjustToken.put(pair[0], pair[1]);
        }
        mPay = new GooglePay(this, getString(R.string.check_purchase_url), getString(R.string.track_purchase_url), skuToAdjustToken);

        Map<String, String> ids = new HashMap<>();
        ids.put(UnitIds.MAX_BANNER, getString(R.string.max_banner));
        ids.put(UnitIds.MAX_INTERSTITIAL, getString(R.string.max_interstitial));
        ids.put(UnitIds.MAX_REWARD, getString(R.string.max_reward));
        ids.put(UnitIds.MAX_OPEN_INTERSTITIAL, getString(R.string.max_open_inter));
        ids.put(UnitIds.ADMOB_BANNER, getString(R.string.admob_banner));
        ids.put(UnitIds.ADMOB_INTERSTITIAL, getString(R.string.admob_interstitial));
        ids.put(UnitIds.ADMOB_REWARD, getString(R.string.admob_reward));
        ids.put(UnitIds.ADMOB_OPEN_AD, getString(R.string.admob_open_ad));
        AdConfig config = new AdConfig(ids);
        config.putInt(AdConfig.BOTTOM_MARGIN, getResources().getInteger(R.integer.banner_bottom_margin));
        config.putBool(AdConfig.REPORT_AD_IMPRESSION, getResources().getBoolean(R.bool.report_ad_impression));
        boolean reportAro = getResources().getBoolean(R.bool.report_aro);
        config.putBool(AdConfig.REPORT_ARO, reportAro);
        // an app that reports ARO itself logs ad_impression there, so the SDK doesn't log it again
        OxAdSdkManager.getInstance().setIsLogFirebaseAdImpressionEvent(!reportAro);
        config.putBool(AdConfig.REPORT_TOTAL_REVENUE, getResources().getBoolean(R.bool.report_total_revenue));
        setAds(new OxAdProvider(this, config));
        registerSnsAdapter(1, new FacebookSnsAdapter(this));

        initRemoteConfig(R.xml.remote_config_defaults);
        GooglePayV2.initialize(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly because getIntent() still returns the original one
        // unless setIntent is called.
        handleIntent(intent);
    }

    private PendingIntent notificationIntent(int id, String title, String desc) {
        Intent intent = new Intent(this, NotificationReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("desc", desc);
        // The id doubles as request code, so there is one PendingIntent per id: rescheduling
        // replaces its extras and its alarm, and cancelNotification can rebuild a match with null
        // extras, since PendingIntent matching ignores extras.
        return PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void scheduleNotification(int id, int time, String title, String desc, boolean repeat) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // time is in seconds from now, so 3600 fires an hour later on the elapsed-realtime clock;
        // 1000L keeps the product long, so large values don't overflow int.
        long at = SystemClock.elapsedRealtime() + time * 1000L;
        PendingIntent pending = notificationIntent(id, title, desc);
        if (repeat) {
            // Fires roughly daily from the first time; ELAPSED_REALTIME without _WAKEUP waits
            // until the device is awake.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, at, AlarmManager.INTERVAL_DAY, pending);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, at, pending);
        }
    }

    /**
     * key is the id given to scheduleNotification, which is both the alarm's request code and the
     * posted notification's id, so one call drops both.
     */
    @Override
    public void cancelNotification(int key) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(notificationIntent(key, null, null));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(key);
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVersion() {
        return getPackageInfo().versionName;
    }

    @Override
    public String getBuild() {
        // getLongVersionCode puts versionCodeMajor in the upper 32 bits; with no major set,
        // versionCode 42 yields "42".
        return String.valueOf(getPackageInfo().getLongVersionCode());
    }

    /** Posts a scheduled notification; tapping it opens the game with the notification's task id. */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("id", 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Posting on Android 8+ needs a channel; creating one that already exists doesn't
            // reset its importance, so each broadcast can repeat the call.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, AppActivity.class).putExtra("taskId", String.valueOf(id));
            // The content PendingIntent uses id as request code, so each notification opens the
            // activity with its own taskId; autoCancel removes the notification once tapped.
            Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("desc"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            manager.notify(id, notification);
        }
    }
}
