/*
 * Sends a plain GET to a fixed URL and counts the task as done only when the request completes
 * with status 200; otherwise the worker's retry rules apply.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.AdResult;

public final class UrlPingTask extends BackgroundTask {
    public final @NonNull String url;
    public final @NonNull HttpClient httpClient;

    @Override
    public final boolean execute() throws Exception {
        AdResult<HttpResponse> result = this.httpClient.send(this.url, "GET", null, null);
        return result.success && result.value.statusCode == 200;
    }

    public UrlPingTask(final @NonNull String url, final @NonNull HttpClient httpClient) {
        super(2);
        this.url = url;
        this.httpClient = httpClient;
    }
}
