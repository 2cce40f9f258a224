/*
 * Runnable that delivers one AdError2 to an AdCallback; AdSelector posts it to the main-thread
 * handler so notifyError runs on the main thread.
 */
package com.elvovia.ad.internal.adselector;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCallback;
import com.elvovia.ad.internal.AdError2;

public final class AdErrorNotifier implements Runnable {

    public final AdCallback callback;

    public final AdError2 error;

    public AdErrorNotifier(
            @NonNull AdError2 error,
            @NonNull AdCallback callback) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        callback.notifyError(error);
    }
}
