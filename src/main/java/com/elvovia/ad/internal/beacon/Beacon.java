/*
 * A fired beacon: the ad's key, which AdBeacon fired (event and threshold), and the firing time.
 * buildBeaconUrl sends these as a, av, cr, e, bt and it.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdKey;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;

/** A beacon that fired: which ad, which beacon, when. */
public final class Beacon {
    @NonNull public final AdKey adKey;
    @NonNull public final AdBeacon beacon;
    public final long timestamp;

    public Beacon(@NonNull AdKey adKey, @NonNull AdBeacon beacon, long timestamp) {
        this.adKey = adKey;
        this.beacon = beacon;
        this.timestamp = timestamp;
    }
}
