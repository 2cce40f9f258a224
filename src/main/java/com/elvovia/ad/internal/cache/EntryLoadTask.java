/*
 * Serves one batch of waiting listeners per run: it takes and empties the entry's pending list
 * under the entry's lock, then reads the file outside the lock and gives every listener it took
 * the same result.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.storage.CachedFile;
import com.elvovia.ad.internal.storage.FileStorageImpl;
import com.elvovia.ad.internal.storage.StorageEntryKey;
import com.elvovia.ad.internal.util.AdResult;

import java.util.ArrayList;
import java.util.List;

/** Reads an entry's stored data on the entry's handler and hands it to the listeners waiting for it. */
public final class EntryLoadTask implements Runnable {
    @NonNull public final CacheEntry entry;

    public EntryLoadTask(@NonNull CacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        List<CacheEntry.EntryListener> listeners;
        boolean closed;
        synchronized (entry.lock) {
            // The list is swapped under the lock, so each listener is taken by exactly one run and
            // told once; listeners added later are not in this batch.
            listeners = entry.pendingCallbacks;
            entry.pendingCallbacks = new ArrayList<>();
            closed = entry.closed;
        }
        if (closed) {
            for (CacheEntry.EntryListener listener : listeners) {
                listener.onError(new AdError2(AdErrorCode.ENTRY_CLOSED));
            }
            return;
        }
        // The casts expect a StorageEntryKey whose backend is a FileStorageImpl; any other kind
        // throws ClassCastException here.
        StorageEntryKey storageKey = (StorageEntryKey) entry.primaryStorage;
        AdResult<CachedFile> file = ((FileStorageImpl) storageKey.backend).read(storageKey.key);
        for (CacheEntry.EntryListener listener : listeners) {
            if (file.success) {
                listener.onSuccess(file.value);
            } else {
                listener.onError(file.error);
            }
        }
    }
}
