/*
 * Shared state for the ad SDK: the config, HTTP client and cache it is given, plus a task runner
 * and fetch coordinator it builds. The constructor wires them, passing this object into both built
 * parts.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdConfigHolder;
import com.elvovia.ad.internal.AdFetchCoordinator;
import com.elvovia.ad.internal.EventReporter;
import com.elvovia.ad.internal.bgtask.TaskQueue;
import com.elvovia.ad.internal.bgtask.TaskRunner;
import com.elvovia.ad.internal.bgtask.TaskWorker;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.util.Clock;

/** What the SDK's parts share: the server URLs, the HTTP client, the ad cache and the background tasks. */
public final class FiveAdParams {
    @NonNull public final AdConfigHolder adConfigHolder;
    @NonNull public final HttpClient httpClient;
    @NonNull public final CacheManager cacheManager;
    @NonNull public final TaskRunner taskRunner;
    @NonNull public final AdFetchCoordinator adFetchCoordinator;

    /**
     * appContext, eventReporter, fetchCount and clock are not kept here; they are passed on only
     * to the worker and the coordinator.
     */
    public FiveAdParams(
            @NonNull AppContext appContext,
            @NonNull AdConfigHolder adConfigHolder,
            @NonNull HttpClient httpClient,
            @NonNull CacheManager cacheManager,
            @NonNull EventReporter eventReporter,
            int fetchCount,
            @NonNull Clock clock) {
        this.adConfigHolder = adConfigHolder;
        this.httpClient = httpClient;
        this.cacheManager = cacheManager;
        // Built before the coordinator, which takes this runner; reordering the two lines would
        // hand the coordinator a null runner.
        this.taskRunner = new TaskRunner(new TaskWorker(1, new TaskQueue(), clock, this));
        this.adFetchCoordinator = new AdFetchCoordinator(
                appContext, adConfigHolder, fetchCount, cacheManager, httpClient, eventReporter, this, taskRunner);
    }
}
