/*
 * Holds what is needed to pick and load an ad, and sends every selection failure back to the
 * caller. reportError checks, under the fetch coordinator's lock, whether a NO_AD error calls for
 * a new background fetch. It enqueues that fetch outside the lock, then posts the error to the
 * main thread. AdCheckResultHandler also posts successful selections through mainHandler, so both
 * outcomes reach the callback on the main thread.
 */
package com.elvovia.ad.internal.adselector;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdErrorCode;
import com.elvovia.ad.internal.AdCallback;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdFetchCoordinator;
import com.elvovia.ad.internal.AdRequestExecutor;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.FetchAdTask;
import com.elvovia.ad.internal.cache.CacheData;
import com.elvovia.ad.internal.context.AdLoader2;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.media_config.MediaConfig;

public final class AdSelector {

    @NonNull
    public final AppContext appContext;
    @NonNull public final AdValidator adValidator;
    @NonNull public final AdLoader2 adLoader;
    @NonNull public final AdRequestExecutor requestExecutor;
    @NonNull public final AdFetchLauncher adFetchLauncher;
    @NonNull public final AuxCache auxCache;
    @NonNull public final MovieCache movieCache;
    @NonNull public final AdFetchCoordinator fetchCoordinator;
    @NonNull public final Handler mainHandler;

    public AdSelector(
            @NonNull AppContext appContext,
            @NonNull AdValidator adValidator,
            @NonNull AdLoader2 adLoader,
            @NonNull AdRequestExecutor requestExecutor,
            @NonNull AdFetchLauncher adFetchLauncher,
            @NonNull AuxCache auxCache,
            @NonNull MovieCache movieCache,
            @NonNull AdFetchCoordinator fetchCoordinator
    ) {
        this.appContext = appContext;
        this.adValidator = adValidator;
        this.adLoader = adLoader;
        this.requestExecutor = requestExecutor;
        this.adFetchLauncher = adFetchLauncher;
        this.auxCache = auxCache;
        this.movieCache = movieCache;
        this.fetchCoordinator = fetchCoordinator;
        // handler used to make a callback to the developer's app from mainThread
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void reportError(@NonNull AdError2 error, @NonNull AdCallback callback) {
        AdFetchCoordinator coordinator = fetchCoordinator;
        // Only errors whose public code is NO_AD can start a refetch; every error is still posted
        // to the callback below.
        if (error.toPublicErrorCode() == FiveAdErrorCode.NO_AD) {
            long currentTimeMillis = System.currentTimeMillis();
            boolean shouldFetch = false;
            synchronized (coordinator.lock) {
                CacheData cacheData = coordinator.cacheData;
                MediaConfig mediaConfig = cacheData.mediaConfig;
                // 30 minutes when no media config is cached
                long refetchInterval = mediaConfig != null ? mediaConfig.refetchIntervalMillis : 1800000L;
                // A fetch starts only when none is running and the cached data is at least one
                // interval old. For example, with no media config and data from 20 minutes ago,
                // 1200000 is below 1800000, so no fetch starts. Setting isFetching inside the lock
                // stops two errors at the same moment from both enqueuing a fetch.
                if (!coordinator.isFetching && currentTimeMillis - cacheData.timestampMillis >= refetchInterval) {
                    coordinator.isFetching = true;
                    shouldFetch = true;
                }
            }
            // The task is enqueued after the lock is released, so the lock covers only the
            // check-and-set; the coordinator is passed to the task.
            if (shouldFetch) {
                coordinator.taskRunner.enqueue(new FetchAdTask(
                        coordinator.appContext,
                        coordinator.adConfigHolder,
                        coordinator.fetchCount,
                        coordinator.cacheManager,
                        coordinator.httpClient,
                        coordinator.eventReporter,
                        coordinator.adParams,
                        4,
                        coordinator));
            }
        }

        // The callback runs later on the main thread, not inside this call.
        mainHandler.post(new AdErrorNotifier(error, callback));
    }
}
