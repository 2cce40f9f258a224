package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;

/** A won ad of an ad check: a fresh ad sent whole, or the id of a cached one. */
public final class ShowInformation {
    public enum Type { FRESH_WIN, CACHED_WIN }

    @NonNull public final Type type;
    @Nullable public final Ad ad;
    @Nullable public final String adId;

    public ShowInformation(@NonNull Type type, @Nullable Ad ad, @Nullable String adId) {
        this.type = type;
        this.ad = ad;
        this.adId = adId;
    }
}
