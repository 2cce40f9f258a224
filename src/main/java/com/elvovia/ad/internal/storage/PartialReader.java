package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.movie.partialcache.PartialCacheRequest;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a cache entry's data while it may still be being written, up to its content length. */
public final class PartialReader {
    public final int contentLength;
    @NonNull public final String key;
    @NonNull public final StorageBackend backend;
    @NonNull public final Handler handler;
    @NonNull public final PartialCacheRequest request;

    public PartialReader(
            int contentLength,
            @NonNull String key,
            @NonNull StorageBackend backend,
            @NonNull Handler handler,
            @NonNull PartialCacheRequest request) {
        this.contentLength = contentLength;
        this.key = key;
        this.backend = backend;
        this.handler = handler;
        this.request = request;
    }

    /** Reads into buffer from position; returns the bytes read, -1 past the content or what is written so far. */
    public int read(long position, @NonNull byte[] buffer) throws IOException {
        if (position >= contentLength) {
            return -1;
        }
        try (RandomAccessFile file = new RandomAccessFile(((FileStorageImpl) backend).getFile(key), "r")) {
            file.seek(position);
            return file.read(buffer, 0, (int) Math.min(buffer.length, contentLength - position));
        }
    }
}
