package com.elvovia.ad.internal.storage;

import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.FileCache;
import com.elvovia.ad.internal.cache.CacheEntry;

import java.util.HashMap;

/**
 * The SDK's storage: the open cache entries by stored name, and the user attributes last
 * uploaded, written to disk on the storage thread (looperProvider).
 */
public final class AttributeStorage {
    @NonNull public final Object lock = new Object();
    /** Protected by lock, as are the user attributes. */
    @NonNull public final HashMap<String, CacheEntry> entries = new HashMap<>();
    @Nullable public byte[] userAttributes;
    public long userAttributesUpdatedAt;
    @NonNull public final HandlerThread looperProvider;
    @NonNull public final FileCache fileCache;

    public AttributeStorage(@NonNull FileCache fileCache) {
        this.fileCache = fileCache;
        this.looperProvider = new HandlerThread(AttributeStorage.class.getName());
        this.looperProvider.start();
    }
}
