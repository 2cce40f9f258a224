/*
 * Runs on the entry's handler after CacheEvictor has set closed, so the writer, the storages and
 * the listeners are handled off the evictor's thread.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.storage.CacheFileWriter;
import com.elvovia.ad.internal.storage.FileStorageImpl;
import com.elvovia.ad.internal.storage.StorageBackend;
import com.elvovia.ad.internal.storage.StorageEntryKey;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Closes the entry's writer, deletes the entry's stored data
 * and notifies the pending listeners of the removal.
 */
public final class CacheEntryRemover implements Runnable {

    @NonNull public final CacheEntry entry;

    public CacheEntryRemover(@NonNull CacheEntry entry) {
        this.entry = entry;
    }

    @Override
    public final void run() {
        List<CacheEntry.EntryListener> listeners;
        CacheFileWriter writer = null;
        // Swaps in a fresh list under lock, so listeners are notified after the lock is released
        // and none is notified twice.
        synchronized (this.entry.lock) {
            /* listeners remaining here will be notified of this removal */
            listeners = this.entry.pendingCallbacks;
            this.entry.pendingCallbacks = new ArrayList<>();
            WeakReference<CacheFileWriter> ref = this.entry.fileWriter;
            if (null != ref) {
                writer = ref.get();
            }
        }
        if (null != writer) {
            // closed is set before the stream is closed; an IOException is reported and the stream
            // is dropped anyway, so cleanup continues.
            if (!writer.closed) {
                writer.closed = true;
                if (null != writer.stream) {
                    try {
                        writer.stream.close();
                    } catch (IOException e) {
                        ErrorReporter.report(e);
                    }
                    writer.stream = null;
                }
            }
        }
        // Both storages are deleted before the listeners hear of the removal.
        StorageEntryKey primaryKey = (StorageEntryKey) this.entry.primaryStorage;
        StorageBackend primaryBackend = primaryKey.backend;
        ((FileStorageImpl) primaryBackend).delete(primaryKey.key);
        StorageEntryKey secondaryKey = (StorageEntryKey) this.entry.secondaryStorage;
        StorageBackend secondaryBackend = secondaryKey.backend;
        ((FileStorageImpl) secondaryBackend).delete(secondaryKey.key);
        // Each listener receives its own new CACHE_REMOVED error.
        for (CacheEntry.EntryListener listener : listeners) {
            listener.onError(new AdError2(AdErrorCode.CACHE_REMOVED));
        }
    }
}
