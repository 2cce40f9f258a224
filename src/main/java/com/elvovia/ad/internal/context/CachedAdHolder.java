package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

/** An ad taken from the cache for a request. */
public final class CachedAdHolder {
    @NonNull public final Ad ad;

    public CachedAdHolder(@NonNull Ad ad) {
        this.ad = ad;
    }
}
