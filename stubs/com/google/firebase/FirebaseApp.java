// Stand-in for Firebase's FirebaseApp (the real SDK is not served here); the app is configured for Firebase, so the default app exists.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (sDefault == null) sDefault = new FirebaseApp(context.getApplicationContext());
        return Collections.singletonList(sDefault);
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
