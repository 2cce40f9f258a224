package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

/** Told when the cache gets a new media config. */
public interface CacheListener {
    void onCacheUpdated(@NonNull CacheData data);
}
