package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.bgtask.TaskRunner;
import com.elvovia.ad.internal.cache.CacheData;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.http.HttpClient;

/**
 * Runs one ad fetch at a time: isFetching is set by whoever enqueues a FetchAdTask
 * and cleared by TaskWorker when the task ends.
 */
public final class AdFetchCoordinator {
    /**
     * Guards cacheData and isFetching. It is a different lock from the cache store's own lock.
     */
    @NonNull public final Object lock = new Object();
    /** The cache as the last fetch left it. Protected by lock. */
    @NonNull public CacheData cacheData;
    /** Protected by lock. */
    public boolean isFetching;

    @NonNull public final AppContext appContext;
    @NonNull public final AdConfigHolder adConfigHolder;
    /** How many ads a fetch asks for. */
    public final int fetchCount;
    @NonNull public final CacheManager cacheManager;
    @NonNull public final HttpClient httpClient;
    @NonNull public final EventReporter eventReporter;
    /**
     * The params object that creates this coordinator. Its adFetchCoordinator field is still null
     * while this constructor runs.
     */
    @NonNull public final FiveAdParams adParams;
    @NonNull public final TaskRunner taskRunner;

    public AdFetchCoordinator(
            @NonNull AppContext appContext,
            @NonNull AdConfigHolder adConfigHolder,
            int fetchCount,
            @NonNull CacheManager cacheManager,
            @NonNull HttpClient httpClient,
            @NonNull EventReporter eventReporter,
            @NonNull FiveAdParams adParams,
            @NonNull TaskRunner taskRunner) {
        this.appContext = appContext;
        this.adConfigHolder = adConfigHolder;
        this.fetchCount = fetchCount;
        this.cacheManager = cacheManager;
        this.httpClient = httpClient;
        this.eventReporter = eventReporter;
        this.adParams = adParams;
        this.taskRunner = taskRunner;
        // Starts from the store's current cache. FetchAdTask replaces it after each successful
        // fetch.
        this.cacheData = cacheManager.store.cacheData;
    }
}
