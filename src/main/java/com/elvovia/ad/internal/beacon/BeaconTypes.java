/*
 * Holds the fixed beacons every ad has (an impression at 0 ms of view, a one-second view, a click)
 * and the progress beacons placed at fractions of a movie's length.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.AdBeacon;

/** The beacons of every ad, and the progress beacons of a movie. */
public final class BeaconTypes {
    public static final AdBeacon IMPRESSION = new AdBeacon(AdBeacon.EVENT_VIEW, 0);
    /** Shown for a second. */
    public static final AdBeacon VIEW = new AdBeacon(AdBeacon.EVENT_VIEW, 1000);
    public static final AdBeacon CLICK = new AdBeacon(AdBeacon.EVENT_CLICK, 0);

    @NonNull
    public static AdBeacon quarter(long movieLength) {
        // Integer division truncates: a 10001 ms movie gives 2500 here, 5000 for half and 7500 for
        // three quarters.
        return new AdBeacon(AdBeacon.EVENT_PLAY, movieLength / 4);
    }

    @NonNull
    public static AdBeacon half(long movieLength) {
        return new AdBeacon(AdBeacon.EVENT_PLAY, movieLength / 2);
    }

    @NonNull
    public static AdBeacon threeQuarter(long movieLength) {
        // Multiplying before dividing truncates only once: for 10 ms this gives 7, not 6 as 10 / 4
        // * 3 would.
        return new AdBeacon(AdBeacon.EVENT_PLAY, movieLength * 3 / 4);
    }
}
