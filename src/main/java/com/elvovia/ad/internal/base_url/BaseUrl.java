package com.elvovia.ad.internal.base_url;

import androidx.annotation.NonNull;

/** The hosts (host[:port]) of the ad server: ad fetches, beacons, user data. Set by the app. */
public final class BaseUrl {
    @NonNull public final String adHost;
    @NonNull public final String beaconHost;
    @NonNull public final String dataHost;

    public BaseUrl(@NonNull String adHost, @NonNull String beaconHost, @NonNull String dataHost) {
        this.adHost = adHost;
        this.beaconHost = beaconHost;
        this.dataHost = dataHost;
    }
}
