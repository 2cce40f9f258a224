package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

/** Told of each impression of an ad, with the ad's tracking info. */
public interface ImpressionTracker {
    void onImpression(long timestamp, @NonNull String trackingInfo);
}
