package com.elvovia.ad.internal.storage;

/** A store of cache entries' data; FileStorageImpl keeps it in files. */
public interface StorageBackend {
}
