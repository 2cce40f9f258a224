package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.CachedAd;

import java.util.List;

/** An ad request as it was checked with the server: its context, when it was made, the cached ads it could win. */
public final class AdCacheState {
    @NonNull public final AdRequestContext requestContext;
    public final long requestTimeMillis;
    @NonNull public final List<CachedAd> cachedAds;

    public AdCacheState(@NonNull AdRequestContext requestContext, long requestTimeMillis, @NonNull List<CachedAd> cachedAds) {
        this.requestContext = requestContext;
        this.requestTimeMillis = requestTimeMillis;
        this.cachedAds = cachedAds;
    }
}
