package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError2;

/** Told how an ad-check request ended. */
public interface AdCheckListener {
    void onSuccess(@NonNull AdCheckResponse response);

    void onError(@NonNull AdError2 error);
}
