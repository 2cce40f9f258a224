/*
 * Fails one load listener with a new ENTRY_NOT_FOUND error when run, so the listener gets its
 * error on whichever thread runs the task.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;

public final class MissingEntryTask implements Runnable {
    @NonNull public final ImageLoader.LoadListener listener;

    public MissingEntryTask(@NonNull ImageLoader.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onError(new AdError2(AdErrorCode.ENTRY_NOT_FOUND));
    }
}
