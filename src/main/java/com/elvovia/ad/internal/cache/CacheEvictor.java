/*
 * Drops every stored CacheEntry whose key is neither in the caller's keep set nor in any active
 * CacheEntryMap. It turns the kept identifiers into storage names, then under storage.lock closes
 * each unmatched entry, posts one CacheEntryRemover for it on its handler, and removes it from
 * storage.entries.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.KeyMapper;
import com.elvovia.ad.internal.ad.AdIdentifier;
import com.elvovia.ad.internal.storage.AttributeStorage;
import com.elvovia.ad.internal.util.CacheList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class CacheEvictor {
    @NonNull
    public AttributeStorage storage;
    @NonNull
    public CacheList<CacheEntryMap> entries;

    public CacheEvictor(@NonNull AttributeStorage storage) {
        this.storage = storage;
        this.entries = new CacheList<>();
    }

    /**
     * @param keep the list of entries that should not be evicted from the storage.
     */
    public final synchronized void evictUnused(@NonNull HashSet<AdIdentifier> keep) {
        /* Collect the keys to keep */
        HashSet<AdIdentifier> keepKeys = new HashSet<>();
        keepKeys.addAll(keep);

        // Active maps are still in use, so all of their keys survive eviction.
        for (CacheEntryMap entryMap : this.entries.getAll()) {
            if (entryMap.active) {
                keepKeys.addAll(entryMap.entries.keySet());
            }
        }

        /* Storage names of the keys to keep */
        HashSet<String> keepNames = new HashSet<>();
        // Names must match the keys of storage.entries: KeyMapper.map is used, and if it returns
        // null every non-alphanumeric character is replaced, e.g. "ad:12/b" becomes "ad_12_b".
        for (AdIdentifier identifier : keepKeys) {
            String key = identifier.key;
            String name = KeyMapper.map(key);
            if (name == null) {
                name = key.replaceAll("[^a-zA-Z0-9]", "_");
            }
            keepNames.add(name);
        }

        /* Close and remove the CacheEntry instances that are no longer necessary */
        synchronized (storage.lock) {
            Iterator<Map.Entry<String, CacheEntry>> iterator = storage.entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheEntry> entry = iterator.next();
                if (!keepNames.contains(entry.getKey())) {
                    CacheEntry value = entry.getValue();
                    boolean alreadyClosed;
                    // closed is read and set in one step under the entry's lock, so an entry
                    // already closed gets no second remover, yet it is still taken out of the map.
                    synchronized (value.lock) {
                        alreadyClosed = value.closed;
                        value.closed = true;
                    }
                    if (!alreadyClosed) {
                        value.handler.post(new CacheEntryRemover(value));
                    }
                    iterator.remove();
                }
            }
        }
    }
}
