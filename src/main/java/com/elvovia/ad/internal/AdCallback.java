package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.CachedAdHolder;

/** Told on the main thread how an ad selection ended. */
public interface AdCallback {
    void notifyLoaded(@NonNull CachedAdHolder holder);

    void notifyError(@NonNull AdError2 error);
}
