/*
 * An internal error made of an internal code with an optional message, throwable and chained
 * cause. toPublicErrorCode gives the app-facing code through the internal code's publicCode.
 * getPostBody renders the code name, the message and any stack trace as UTF-8 text for the error
 * beacon.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.FiveAdErrorCode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public final class AdError2 {
    @NonNull public final AdErrorCode errorCode;
    @Nullable public final String message;
    @Nullable public final Throwable throwable;
    /**
     * Another AdError2 that this one wraps; getPostBody leaves it out of the body.
     */
    @Nullable public final AdError2 cause;

    public AdError2(@NonNull AdErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public AdError2(@NonNull AdErrorCode errorCode, @Nullable String message) {
        this(errorCode, message, null, null);
    }

    public AdError2(@NonNull AdErrorCode errorCode, @Nullable Throwable throwable) {
        this(errorCode, null, throwable, null);
    }

    public AdError2(
            @NonNull AdErrorCode errorCode,
            @Nullable String message,
            @Nullable Throwable throwable,
            @Nullable AdError2 cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.throwable = throwable;
        this.cause = cause;
    }

    @NonNull
    public FiveAdErrorCode toPublicErrorCode() {
        return errorCode.publicCode;
    }

    /** The error beacon's body: the message and the stack trace of what was thrown. */
    @NonNull
    public byte[] getPostBody() {
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // A null message is printed as the word null after the code name.
        writer.println(errorCode.name() + ": " + message);
        // Without a throwable, the body is just this single line.
        if (throwable != null) {
            throwable.printStackTrace(writer);
        }
        writer.flush();
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
