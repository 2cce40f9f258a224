// Stand-in for Firebase Crashlytics (the real SDK is not served here): logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("StandIn", "FirebaseCrashlytics setCustomKey " + key + "=" + value);
    }

    public void setUserId(String id) {
        Log.i("StandIn", "FirebaseCrashlytics setUserId " + id);
    }
}
