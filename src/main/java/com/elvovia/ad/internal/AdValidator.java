package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.Ad;

public final class AdValidator {
    /** An ad may serve a request made before it expires. */
    public static boolean isValid(@NonNull Ad ad, long requestTimeMillis) {
        return requestTimeMillis < ad.expireTimeMillis;
    }
}
