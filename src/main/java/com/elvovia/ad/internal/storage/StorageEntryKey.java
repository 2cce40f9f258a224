package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/** A cache entry's data: its key in a backend, and how it is written. */
public final class StorageEntryKey implements StorageSpec {
    @NonNull public final String key;
    @NonNull public final StorageBackend backend;
    @NonNull public final StorageConfig config;

    public StorageEntryKey(@NonNull String key, @NonNull StorageBackend backend, @NonNull StorageConfig config) {
        this.key = key;
        this.backend = backend;
        this.config = config;
    }
}
