/*
 * Maps ad identifiers to their cache entries for ImageLoader lookups, and tells CacheEvictor
 * through active whether its keys must be kept.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.elvovia.ad.internal.ad.AdIdentifier;

import java.util.HashMap;
import java.util.Map;

public final class CacheEntryMap {
    public final Map<AdIdentifier, CacheEntry> entries;
    /**
     * When true, CacheEvictor adds every key of this map to the set it keeps.
     */
    public boolean active;

    @VisibleForTesting
    public CacheEntryMap(HashMap<AdIdentifier, CacheEntry> entries) {
        this.entries = entries;
        this.active = true;
    }

    @Nullable
    public final CacheEntry getEntry(@NonNull AdIdentifier identifier) {
        return this.entries.get(identifier);
    }
}
