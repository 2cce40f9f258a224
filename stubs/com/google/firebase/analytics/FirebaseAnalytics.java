// Stand-in for Firebase Analytics (the real SDK is not served here): logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private final Context mContext;

    private FirebaseAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics(FirebaseApp.getApps(context).get(0).getApplicationContext());
        return sInstance;
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = mContext.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }

    /**
     * Unlike Firebase Analytics, which records the event and sends it for reporting, this only
     * writes it to the log.
     */
    public void logEvent(String name, Bundle params) {
        Log.i("StandIn", "FirebaseAnalytics logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("StandIn", "FirebaseAnalytics setUserProperty " + name + "=" + value);
    }
}
