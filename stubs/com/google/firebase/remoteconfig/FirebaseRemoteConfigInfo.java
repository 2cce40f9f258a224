// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (the real SDK is not served here).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final int mLastFetchStatus;
    private final long mFetchTimeMillis;

    FirebaseRemoteConfigInfo(int lastFetchStatus, long fetchTimeMillis) {
        mLastFetchStatus = lastFetchStatus;
        mFetchTimeMillis = fetchTimeMillis;
    }

    public int getLastFetchStatus() {
        return mLastFetchStatus;
    }

    public long getFetchTimeMillis() {
        return mFetchTimeMillis;
    }
}
