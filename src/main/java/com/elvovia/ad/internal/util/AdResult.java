/*
 * Tells a value from a failure by its success flag; only the two factories build one, so a success
 * has a null error and a failure has a null value and a set error. A success may still carry a
 * null value.
 */
package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError2;

/** A value, or the error that kept it from being had. */
public final class AdResult<T> {
    public final boolean success;
    @Nullable public final T value;
    @Nullable public final AdError2 error;

    private AdResult(boolean success, @Nullable T value, @Nullable AdError2 error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    @NonNull
    public static <T> AdResult<T> success(T value) {
        return new AdResult<>(true, value, null);
    }

    @NonNull
    public static <T> AdResult<T> error(@NonNull AdError2 error) {
        return new AdResult<>(false, null, error);
    }
}
