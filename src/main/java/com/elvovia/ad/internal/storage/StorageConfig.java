package com.elvovia.ad.internal.storage;

/** How a cache entry's data is written: the writer's buffer size, in bytes. */
public final class StorageConfig {
    public final int bufferSize;

    public StorageConfig(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
