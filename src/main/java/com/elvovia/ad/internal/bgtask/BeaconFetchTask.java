/*
 * Sends one GET request for a single beacon, using a URL that the config holder builds from that
 * beacon. It reports success to the task worker only when the request completes and the server
 * answers with status 200.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.internal.AdConfigHolder;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.AdResult;

public final class BeaconFetchTask extends BackgroundTask {
    public final @NonNull Beacon beacon;
    public final @NonNull AdConfigHolder urlBuilder;
    public final @NonNull HttpClient httpClient;

    @WorkerThread
    @Override
    public final boolean execute() throws Exception {
        String url = this.urlBuilder.buildBeaconUrl(this.beacon);
        AdResult<HttpResponse> urlResult = this.httpClient.send(url, "GET", null, null);
        // A failed send short-circuits before the status is read, and any status other than 200,
        // even another 2xx code, counts as failure, so the worker may retry the task.
        return urlResult.success && urlResult.value.statusCode == 200;
    }

    public BeaconFetchTask(
            final @NonNull Beacon beacon,
            final @NonNull AdConfigHolder urlBuilder,
            final @NonNull HttpClient httpClient) {
        super(1);
        this.beacon = beacon;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
    }
}
