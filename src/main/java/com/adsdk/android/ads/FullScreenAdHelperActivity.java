/*
 * An activity with no title bar that closes itself on either of two signals: an intent with the
 * boolean extra "is_finish", checked on creation and on each new intent, or a broadcast with the
 * finish action. onCreate reads the log tag, checks the extra, then registers the receiver, and
 * onDestroy unregisters it.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.adsdk.admob.AdLogger;

import java.lang.ref.WeakReference;

public class FullScreenAdHelperActivity extends Activity {

    public BroadcastReceiver finishReceiver;
    public String tag;

    public final void finishIfRequested() {
        Intent intent = getIntent();
        // A missing extra counts as false, so a plain launch leaves the activity open.
        boolean isFinish = intent.getBooleanExtra("is_finish", false);
        if (isFinish) {
            AdLogger.logDebugTagged(tag, "finish fullscreen ad helper activity.");
            finish();
        }
    }

    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oxsdk.intent.ACTION_FINISH");
        finishReceiver = new ActivityFinishReceiver(this);
        // On API 26 and up, the overload that takes flags is used and marks the receiver exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    public final void unregisterFinishReceiver() {
        // The null check and reset make a repeat call harmless; unregisterReceiver throws for a
        // receiver that is not registered.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tag = getIntent().getStringExtra("tag");
        finishIfRequested();
        registerFinishReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdLogger.logDebugTagged(tag, "FullScreenAdHelperActivity destroy");
        unregisterFinishReceiver();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // finishIfRequested reads getIntent(), so the new intent must replace the launch intent
        // first.
        setIntent(intent);
        finishIfRequested();
    }

    public static class ActivityFinishReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver does not keep a finished activity alive; get()
         * may then return null.
         */
        public final WeakReference activityRef;

        public ActivityFinishReceiver(Activity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.oxsdk.intent.ACTION_FINISH".equals(intent.getAction())) {
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
