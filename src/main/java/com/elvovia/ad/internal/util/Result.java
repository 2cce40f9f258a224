package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;

/** The outcome of a step: success with a value of the caller's type, or failure with an error. */
public final class Result {
    public final boolean isSuccess;
    @Nullable public final Object value;
    @Nullable public final AdError2 error;

    private Result(boolean isSuccess, @Nullable Object value, @Nullable AdError2 error) {
        this.isSuccess = isSuccess;
        this.value = value;
        this.error = error;
    }

    @NonNull
    public static Result success(@Nullable Object value) {
        return new Result(true, value, null);
    }

    @NonNull
    public static Result failure(@NonNull AdError2 error) {
        return new Result(false, null, error);
    }
}
