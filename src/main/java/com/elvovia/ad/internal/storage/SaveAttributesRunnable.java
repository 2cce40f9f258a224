/*
 * Writes queued attribute bytes to user_attributes.json; only the stamp check holds the storage
 * lock, not the write.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/** Writes the user attributes to disk, unless newer ones have been kept since. */
public final class SaveAttributesRunnable implements Runnable {
    @NonNull public final AttributeStorage storage;
    @NonNull public final byte[] data;
    public final long updatedAt;

    public SaveAttributesRunnable(@NonNull AttributeStorage storage, @NonNull byte[] data, long updatedAt) {
        this.storage = storage;
        this.data = data;
        this.updatedAt = updatedAt;
    }

    @Override
    public void run() {
        synchronized (storage.lock) {
            // Stale saves drop out here: if attributes stamped 100 and then 200 are queued, the
            // first run sees 200 and skips, and the second writes.
            if (storage.userAttributesUpdatedAt != updatedAt) {
                return;
            }
        }
        storage.fileCache.writeFile("user_attributes.json", data);
    }
}
