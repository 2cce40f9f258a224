package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdKey;

import java.util.List;
import java.util.Map;

/** The cached ads, when each was fetched, and the keys of the ads fetched for each slot. */
public final class AdCacheContents {
    @NonNull public final List<Ad> ads;
    @NonNull public final Map<AdKey, Long> entriesByKey;
    @NonNull public final Map<String, List<AdKey>> slotEntries;

    public AdCacheContents(
            @NonNull List<Ad> ads,
            @NonNull Map<AdKey, Long> entriesByKey,
            @NonNull Map<String, List<AdKey>> slotEntries) {
        this.ads = ads;
        this.entriesByKey = entriesByKey;
        this.slotEntries = slotEntries;
    }
}
