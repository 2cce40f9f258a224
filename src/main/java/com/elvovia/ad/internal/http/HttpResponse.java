/*
 * Holds a status code and the fully read body; HttpClient returns one for any status.
 */
package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;

public final class HttpResponse {
    public final int statusCode;
    @NonNull public final byte[] body;

    public HttpResponse(int statusCode, @NonNull byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
