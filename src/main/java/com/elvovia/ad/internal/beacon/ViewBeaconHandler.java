package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;

/** The view and progress beacons' handler: sending the beacon is all they ask for. */
public final class ViewBeaconHandler implements BeaconTask.BeaconListener {
    public final BeaconCallback ad;

    public ViewBeaconHandler(FiveAdImpl ad) {
        // The ad is kept only as a BeaconCallback.
        this.ad = ad;
    }

    @Override
    public void onFired(long timestamp, @NonNull AdBeacon beacon) {
    }
}
