// Stand-in for Firebase Installations (the real SDK is not served here): the auth token is kept in the app's preferences, made anew on a forced refresh.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations sInstance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return sInstance;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("installation_token", null);
        // A kept token never expires here, while the real SDK renews an expired one without a
        // forced refresh.
        if (token == null || forceRefresh) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("installation_token", token).apply();
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }
}
