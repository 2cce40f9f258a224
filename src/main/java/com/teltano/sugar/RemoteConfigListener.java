/*
 * Callback for being told that the Firebase Remote Config fetch has finished.
 */
package com.teltano.sugar;

public interface RemoteConfigListener {
    void onFirebaseRemoteConfigFetched();
}
