/*
 * Tracks the on-disk state of one cached item: a closed flag, the listeners and image load waiting
 * on it, and a weak reference to its latest writer, all guarded by lock. createWriter and
 * createPartialReader build a writer or reader over the primary storage key and refuse once the
 * entry is closed; a reader first posts a FlushTask for the latest live writer. getSize and remove
 * work on the primary backend directly. CacheEvictor closes entries and posts a CacheEntryRemover,
 * which deletes both storages and fails the pending listeners. ImageLoader queues its LoadRequest
 * in pendingCallbacks.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.storage.CachedFile;
import com.elvovia.ad.internal.storage.CacheFileWriter;
import com.elvovia.ad.internal.storage.FileStorageImpl;
import com.elvovia.ad.internal.storage.FlushTask;
import com.elvovia.ad.internal.storage.PartialReader;
import com.elvovia.ad.internal.storage.StorageEntryKey;
import com.elvovia.ad.internal.storage.StorageSpec;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheRequest;
import com.elvovia.ad.internal.util.AdResult;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class CacheEntry {
    /**
     * Guards closed, persistent reads in isAvailable, pendingCallbacks, pendingLoad and
     * fileWriter; it is held only around those fields, and storage I/O runs after it is released.
     */
    @NonNull public final Object lock = new Object();

    /**
     * Set once the entry has been evicted; no readers, writers or loads
     * are created after that. Protected by lock.
     */
    public boolean closed;
    /**
     * Holds the data that readers, writers, getSize and remove use; the constructor receives a
     * StorageEntryKey, and every method casts this field back to that type.
     */
    @NonNull public final StorageSpec primaryStorage;
    /**
     * Touched only by CacheEntryRemover, which deletes it together with the primary data.
     */
    @NonNull public final StorageSpec secondaryStorage;
    /**
     * Required by isAvailable; ImageLoader.loadBitmap posts an EntryLoadTask only when this is
     * true or the entry is closed, otherwise its request just waits in pendingCallbacks.
     */
    public boolean persistent;
    /**
     * Listeners waiting for the stored data. Protected by lock.
     */
    @NonNull public List<EntryListener> pendingCallbacks;
    /**
     * Created lazily by ImageLoader.loadBitmap under lock, so every load of this entry shares one
     * LoadRequest and its bitmap reference.
     */
    @Nullable public LoadRequest pendingLoad;
    /**
     * Weak reference to the most recently created writer. Protected by lock.
     */
    @Nullable public WeakReference<CacheFileWriter> fileWriter;

    /**
     * Passed to each PartialReader and CacheFileWriter, and used by ImageLoader for EntryLoadTask
     * and by CacheEvictor for CacheEntryRemover.
     */
    @NonNull public final Handler handler;

    public CacheEntry(@NonNull Handler handler, @NonNull StorageEntryKey primaryStorage, @NonNull StorageEntryKey secondaryStorage, boolean persistent) {
        this.handler = handler;
        this.primaryStorage = primaryStorage;
        this.secondaryStorage = secondaryStorage;
        this.persistent = persistent;
        this.closed = false;
        this.pendingCallbacks = new ArrayList<>();
        this.pendingLoad = null;
        this.fileWriter = null;
    }

    /**
     * The closed check and writer lookup happen under lock, but the flush is posted after the lock
     * is released, so the writer's handler is never called while this lock is held.
     */
    public final AdResult<PartialReader> createPartialReader(int contentLength, @NonNull PartialCacheRequest request) {
        CacheFileWriter writer = null;
        synchronized (this.lock) {
            if (this.closed) {
                AdError2 error = new AdError2(AdErrorCode.CREATE_READER_CLOSED);
                return AdResult.error(error);
            }
            WeakReference<CacheFileWriter> weakRef = this.fileWriter;
            if (null != weakRef) {
                writer = weakRef.get();
            }
        }
        // Null when no writer was created or the last one has been garbage collected; then no
        // flush is posted.
        if (null != writer) {
            writer.handler.post(new FlushTask(writer));
        }
        StorageEntryKey storageKey = (StorageEntryKey) this.primaryStorage;
        return AdResult.success(
                new PartialReader(
                        contentLength,
                        storageKey.key,
                        storageKey.backend,
                        this.handler,
                        request));
    }

    /**
     * The writer is built before the closed check, so on a closed entry it is discarded and an
     * error returned. Only the newest writer is remembered, and only weakly, so this entry does
     * not keep it alive.
     */
    public final AdResult<CacheFileWriter> createWriter(int contentLength, @NonNull CacheFileWriter.Listener listener) {
        StorageEntryKey storageKey = (StorageEntryKey) this.primaryStorage;
        CacheFileWriter writer = new CacheFileWriter(contentLength, storageKey.key, storageKey.backend, this.handler, listener, storageKey.config);
        synchronized (this.lock) {
            if (this.closed) {
                AdError2 error = new AdError2(AdErrorCode.CREATE_WRITER_CLOSED);
                return AdResult.error(error);
            }
            this.fileWriter = new WeakReference<>(writer);
        }
        return AdResult.success(writer);
    }

    public final boolean isAvailable() {
        synchronized (this.lock) {
            return !this.closed && this.persistent;
        }
    }

    /**
     * Returns the size of the stored file, or 0 if the file does not exist.
     */
    public final AdResult<Integer> getSize() {
        // Only the closed check needs the lock; the existence test and length read run without it.
        synchronized (this.lock) {
            if (this.closed) {
                AdError2 error = new AdError2(AdErrorCode.GET_SIZE_CLOSED);
                return AdResult.error(error);
            }
        }
        StorageEntryKey storageKey = (StorageEntryKey) this.primaryStorage;
        AdResult<Boolean> existsResult = ((FileStorageImpl) storageKey.backend).exists(storageKey.key);
        if (!existsResult.success) {
            return AdResult.error(existsResult.error);
        }
        // File.length() returns a long, which is narrowed to int; SecurityException from that call
        // becomes an error carrying the absolute path.
        if (existsResult.value) {
            File file = ((FileStorageImpl) storageKey.backend).getFile(storageKey.key);
            try {
                return AdResult.success((int)file.length());
            } catch (SecurityException e) {
                return AdResult.error(
                        new AdError2(
                                AdErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                                "File path: " + file.getAbsolutePath(),
                                e,
                                null));
            }
        }
        // A missing file counts as size 0, not as an error.
        return AdResult.success(0);
    }

    /**
     * Removes the data stored for this entry.
     */
    public final Result remove() {
        // Deletes only the primary storage; the secondary data is left in place, unlike
        // CacheEntryRemover.
        synchronized (this.lock) {
            if (this.closed) {
                AdError2 error = new AdError2(AdErrorCode.REMOVE_CLOSED);
                return Result.failure(error);
            }
        }
        StorageEntryKey storageKey = (StorageEntryKey) this.primaryStorage;
        return ((FileStorageImpl) storageKey.backend).remove(storageKey.key);
    }

    /**
     * Two entries are equal when their classes match exactly and their primary keys are equal;
     * handler, storages' backends and flags are ignored.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CacheEntry.class != obj.getClass()) {
            return false;
        }
        CacheEntry other = (CacheEntry) obj;
        return ((StorageEntryKey) other.primaryStorage).key.equals(((StorageEntryKey) this.primaryStorage).key);
    }

    /**
     * Hashes the same primary key that equals compares.
     */
    @Override
    public final int hashCode() {
        return ((StorageEntryKey) this.primaryStorage).key.hashCode();
    }

    /* Listeners pending on the entry; they are notified
     * by calling onError() when the entry is removed.
     */
    public interface EntryListener {
        /**
         * CacheEntryRemover calls this with CACHE_REMOVED for each listener pending when the entry
         * is removed.
         */
        void onError(@NonNull AdError2 error);
        void onSuccess(@NonNull CachedFile file);
    }

    public interface OpenCallback {
        /**
         * Called when the operation failed.
         */
        void onError(@NonNull AdError2 error);
        /**
         * Called when the operation completed.
         */
        void onCompleted();
    }
}
