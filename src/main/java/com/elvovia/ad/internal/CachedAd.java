package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.context.CachedAdHolder;

/** A cached ad a request may win, and whether its resources allow loading it. */
public final class CachedAd {
    @NonNull public final CachedAdHolder entry;
    public final boolean canBeLoaded;

    public CachedAd(@NonNull CachedAdHolder entry, boolean canBeLoaded) {
        this.entry = entry;
        this.canBeLoaded = canBeLoaded;
    }
}
