/*
 * Carries a selected cached ad to its AdCallback. run calls notifyLoaded with the holder, which
 * for FiveAdImpl opens a new session and marks the ad LOADED. Because AdCallback is told on the
 * main thread, this runnable goes to that thread rather than running on the selecting one.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCallback;
import com.elvovia.ad.internal.context.AdCacheState;
import com.elvovia.ad.internal.context.CachedAdHolder;

/** Hands the selected ad to the callback on the main thread. */
public final class AdSelectedRunnable implements Runnable {
    @NonNull public final AdSelector adSelector;
    @NonNull public final CachedAdHolder holder;
    @NonNull public final AdCacheState adCache;
    @NonNull public final AdCallback callback;

    public AdSelectedRunnable(
            @NonNull AdSelector adSelector,
            @NonNull CachedAdHolder holder,
            @NonNull AdCacheState adCache,
            @NonNull AdCallback callback) {
        this.adSelector = adSelector;
        this.holder = holder;
        this.adCache = adCache;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Each run opens a fresh session, so running it twice would replace the first session with
        // a second on the same holder.
        callback.notifyLoaded(holder);
    }
}
