/*
 * Holds the cache's collaborators and its current CacheData, which starts with empty contents, a
 * null media config and time 0. The persister is built from the same FileCache passed to the
 * constructor.
 */
package com.elvovia.ad.internal.cache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdCacheContents;
import com.elvovia.ad.internal.FileCache;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.util.CacheList;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.HashMap;

public final class CacheManager2 {

    @NonNull public final CacheManager cacheManager;

    @NonNull public final FileCache fileCache;

    @NonNull public final CacheEvictor evictor;

    @NonNull public final AuxCache auxCache;

    @NonNull public final MovieCache movieCache;

    @NonNull public final Clock clock;

    /**
     * Guards cacheData; any code that replaces or reads it must hold this lock.
     */
    @NonNull public final Object lock = new Object();

    /** The cache's contents. Protected by lock. */
    @NonNull public CacheData cacheData =
            new CacheData(new AdCacheContents(new ArrayList<>(), new HashMap<>(), new HashMap<>()), null, 0L);

    @NonNull public final CachePersister persister;

    /** Told when the media config changes. */
    @NonNull public final CacheList<CacheListener> listeners = new CacheList<>();

    public long lastTime = 0L;

    public CacheManager2(
            @NonNull CacheManager cacheManager,
            @NonNull FileCache fileCache,
            @NonNull CacheEvictor evictor,
            @NonNull AuxCache auxCache,
            @NonNull MovieCache movieCache,
            @NonNull Clock clock) {
        this.cacheManager = cacheManager;
        this.fileCache = fileCache;
        this.evictor = evictor;
        this.auxCache = auxCache;
        this.movieCache = movieCache;
        this.clock = clock;
        this.persister = new CachePersister(fileCache);
    }
}
