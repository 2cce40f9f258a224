/*
 * Hands a failed result's error to one load listener when run; LoadRequest posts it to its
 * handler. The result's value is never read.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.AdResult;

public final class LoadErrorTask implements Runnable {
    @NonNull public final ImageLoader.LoadListener listener;
    @NonNull public final AdResult<?> result;

    public LoadErrorTask(@NonNull ImageLoader.LoadListener listener, @NonNull AdResult<?> result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        listener.onError(result.error);
    }
}
