/*
 * Builds an OkHttp request from a URL, method, optional raw body and headers, runs it
 * synchronously and returns the status and full body bytes. Any status code counts as success;
 * only an IOException becomes an error result, carrying the URL and cause.
 */
package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.util.AdResult;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sends the SDK's requests over OkHttp; a request that gets no answer fails with HTTP_REQUEST_FAILED. */
public final class HttpClient {
    @NonNull public final OkHttpClient client;

    public HttpClient(@NonNull OkHttpClient client) {
        this.client = client;
    }

    @WorkerThread
    @NonNull
    public AdResult<HttpResponse> send(
            @NonNull String url, @NonNull String method, @Nullable byte[] body, @Nullable Map<String, String> headers) {
        Request.Builder request = new Request.Builder()
                .url(url)
                .method(method, body != null ? RequestBody.create(body, (MediaType) null) : null);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value under the same name.
                request.header(header.getKey(), header.getValue());
            }
        }
        // The whole body is read into memory before try-with-resources closes the response.
        try (Response response = client.newCall(request.build()).execute()) {
            return AdResult.success(new HttpResponse(response.code(), response.body().bytes()));
        } catch (IOException e) {
            return AdResult.error(new AdError2(AdErrorCode.HTTP_REQUEST_FAILED, url, e, null));
        }
    }
}
