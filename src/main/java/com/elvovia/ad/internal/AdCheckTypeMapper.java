package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

/** Maps the types of the ad-check answer to the cases of AdCheckResultHandler's switches: their order. */
public final class AdCheckTypeMapper {
    public static int map(@NonNull Enum<?> type) {
        return type.ordinal();
    }
}
