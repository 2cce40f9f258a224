// Stand-in for Firebase Installations' InstallationTokenResult (the real SDK is not served here).
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String mToken;

    InstallationTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
