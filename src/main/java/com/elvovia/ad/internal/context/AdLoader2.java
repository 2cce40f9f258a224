package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdKey;

import java.util.HashMap;

/** Loads the ads requests win, each at most maxLoads times. */
public final class AdLoader2 {
    public final int maxLoads;
    private final HashMap<AdKey, Integer> loadCounts = new HashMap<>();

    public AdLoader2(int maxLoads) {
        this.maxLoads = maxLoads;
    }

    /** Null once the ad has been loaded maxLoads times. */
    @Nullable
    public synchronized CachedAdHolder load(@NonNull Ad ad) {
        int loads = loadCounts.getOrDefault(ad.key, 0);
        if (loads >= maxLoads) {
            return null;
        }
        loadCounts.put(ad.key, loads + 1);
        return new CachedAdHolder(ad);
    }
}
