package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

/** A cache entry's stored data, as read. */
public final class CachedFile {
    @NonNull public final byte[] data;

    public CachedFile(@NonNull byte[] data) {
        this.data = data;
    }
}
