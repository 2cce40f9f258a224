/*
 * Streams a cache entry's downloaded bytes into its file, opening the file on the first write and
 * counting bytes against the expected content length. The closed flag makes each writer one-shot:
 * once the count reaches contentLength, or an open or write fails, the stream is closed, the
 * listener gets one of onCompleted or onError, and later writes are dropped.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a cache entry's data, buffered, on the handler's thread; once contentLength bytes
 * are written it closes the file and tells the listener.
 */
public final class CacheFileWriter {
    public final int contentLength;
    @NonNull public final String key;
    @NonNull public final StorageBackend backend;
    @NonNull public final Handler handler;
    @NonNull public final Listener listener;
    @NonNull public final StorageConfig config;
    public boolean closed;
    @Nullable public OutputStream stream;
    public int written;

    public CacheFileWriter(
            int contentLength,
            @NonNull String key,
            @NonNull StorageBackend backend,
            @NonNull Handler handler,
            @NonNull Listener listener,
            @NonNull StorageConfig config) {
        this.contentLength = contentLength;
        this.key = key;
        this.backend = backend;
        this.handler = handler;
        this.listener = listener;
        this.config = config;
    }

    public void write(@NonNull byte[] data, int offset, int length) {
        // Without this check a chunk arriving after completion or failure would open a new
        // FileOutputStream and truncate the finished file.
        if (closed) {
            return;
        }
        try {
            // The file is created or truncated only on the first write, and the backend must be a
            // FileStorageImpl to get its path.
            if (stream == null) {
                stream = new BufferedOutputStream(
                        new FileOutputStream(((FileStorageImpl) backend).getFile(key)), config.bufferSize);
            }
            stream.write(data, offset, length);
            written += length;
            // The >= lets an overshooting chunk still finish: with contentLength 100, chunks of 60
            // and 60 give written 120 and complete on the second, all 120 bytes written.
            if (written >= contentLength) {
                closed = true;
                stream.close();
                stream = null;
                listener.onCompleted();
            }
        } catch (IOException e) {
            // If the close in the completion branch throws, control lands here with closed already
            // set, so onError is reported and onCompleted never is.
            closed = true;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // the write error is the one reported
                }
            }
            stream = null;
            listener.onError(new AdError2(AdErrorCode.CACHE_WRITE_FAILED, key, e, null));
        }
    }

    public interface Listener {
        void onCompleted();

        void onError(@NonNull AdError2 error);
    }
}
