/*
 * Ties the file cache to the contents store; the constructor builds the CacheManager2 from its own
 * arguments and passes itself in, so the store can reach this manager.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.FileCache;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.util.Clock;

/** The ad cache: its contents (store) and the files of the cached ads' responses. */
public final class CacheManager {
    @NonNull public final FileCache fileCache;
    @NonNull public final CacheManager2 store;

    public CacheManager(
            @NonNull FileCache fileCache,
            @NonNull CacheEvictor evictor,
            @NonNull AuxCache auxCache,
            @NonNull MovieCache movieCache,
            @NonNull Clock clock) {
        // Set before the store is made, so fileCache is already assigned on the manager the store
        // receives.
        this.fileCache = fileCache;
        this.store = new CacheManager2(this, fileCache, evictor, auxCache, movieCache, clock);
    }
}
