package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;

/** The click beacon's handler: sending the beacon is all a click asks for. */
public final class ClickBeaconHandler implements BeaconTask.BeaconListener {
    public final BeaconCallback ad;

    public ClickBeaconHandler(FiveAdImpl ad) {
        // The ad is kept only as a BeaconCallback.
        this.ad = ad;
    }

    @Override
    public void onFired(long timestamp, @NonNull AdBeacon beacon) {
    }
}
