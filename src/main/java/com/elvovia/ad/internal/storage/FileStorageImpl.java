/*
 * Maps each cache key straight to a file name under one directory and offers existence checks,
 * whole-file reads and deletions on it. Failures come back as AdResult or Result values carrying
 * an AdError2 with the file's absolute path instead of thrown exceptions, except for delete, which
 * ignores the outcome.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.util.AdResult;
import com.elvovia.ad.internal.util.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Keeps the cache entries' data as files of one directory, named by key. */
public final class FileStorageImpl implements StorageBackend {
    @NonNull public final File directory;

    public FileStorageImpl(@NonNull File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    @NonNull
    public File getFile(@NonNull String key) {
        return new File(directory, key);
    }

    @NonNull
    public AdResult<Boolean> exists(@NonNull String key) {
        File file = getFile(key);
        try {
            return AdResult.success(file.exists());
        } catch (SecurityException e) {
            return AdResult.error(new AdError2(
                    AdErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION, "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    @NonNull
    public AdResult<CachedFile> read(@NonNull String key) {
        File file = getFile(key);
        try {
            // The whole file is read into one byte array; an I/O or permission failure becomes
            // CACHE_READ_FAILED.
            return AdResult.success(new CachedFile(Files.readAllBytes(file.toPath())));
        } catch (IOException | SecurityException e) {
            return AdResult.error(new AdError2(
                    AdErrorCode.CACHE_READ_FAILED, "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    /** Deletes the stored data; fails if it is there and can't be deleted. */
    @NonNull
    public Result remove(@NonNull String key) {
        File file = getFile(key);
        // A file already gone counts as removed, so removing twice succeeds; only a present file
        // that delete refuses is a failure.
        if (!file.exists() || file.delete()) {
            return Result.success(null);
        }
        return Result.failure(new AdError2(AdErrorCode.CACHE_FILE_REMOVE_FAILED, "File path: " + file.getAbsolutePath()));
    }

    public void delete(@NonNull String key) {
        // Unlike remove, a failed delete here is silent.
        getFile(key).delete();
    }
}
