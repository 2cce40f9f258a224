/*
 * Builds the list of BeaconTasks for one ad from its load parameters and callback. The ad's
 * impression and click beacons get their own handlers. Every beacon in a set gets a task with a
 * ViewBeaconHandler: the fixed impression, view and click types, the ad's own beacons and, for
 * movies, the quarter, half and three-quarter progress beacons. The progress beacons are also kept
 * in fields and stay null for other ads.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;

import java.util.ArrayList;
import java.util.HashSet;

public final class BeaconSet {
    // VIDEO ONLY
    @Nullable public final AdBeacon quarterBeacon;
    @Nullable public final AdBeacon halfBeacon;
    @Nullable public final AdBeacon threeQuarterBeacon;
    @NonNull public final ArrayList<BeaconTask> beacons;

    public BeaconSet(
            @NonNull Ad ad,
            @NonNull FiveAdParams loadParams,
            @NonNull FiveAdImpl callback) {
        final ArrayList<BeaconTask> beacons = new ArrayList<BeaconTask>();
        {
            // These two tasks use the beacons from ad.impression and ad.click with their own
            // handlers, apart from the set-based tasks below.
            beacons.add(new BeaconTask(
                    loadParams,
                    ad.impression.beacon,
                    new ImpressionBeaconHandler(callback),
                    ad.key
            ));

            beacons.add(new BeaconTask(
                    loadParams,
                    ad.click.beacon,
                    new ClickBeaconHandler(callback),
                    ad.key
            ));
        }

        AdBeacon quarterBeacon = null;
        AdBeacon halfBeacon = null;
        AdBeacon threeQuarterBeacon = null;
        {
            // The HashSet drops beacons that are equal under AdBeacon's equals, so duplicates give
            // only one task. Its iteration order, and so the order of those tasks in the list, is
            // not fixed.
            final HashSet<AdBeacon> beaconTypes = new HashSet<>();

            beaconTypes.add(BeaconTypes.IMPRESSION);
            beaconTypes.add(BeaconTypes.VIEW);
            beaconTypes.add(BeaconTypes.CLICK);

            beaconTypes.addAll(ad.getBeacons());

            // progress beacons are added only for movies with a positive length
            if (ad.creativeType == CreativeType.MOVIE && ad.movieLength > 0) {
                quarterBeacon = BeaconTypes.quarter(ad.movieLength);
                halfBeacon = BeaconTypes.half(ad.movieLength);
                threeQuarterBeacon = BeaconTypes.threeQuarter(ad.movieLength);

                beaconTypes.add(quarterBeacon);
                beaconTypes.add(halfBeacon);
                beaconTypes.add(threeQuarterBeacon);
            }

            // Every element gets a ViewBeaconHandler task, including the fixed IMPRESSION and
            // CLICK types, in addition to the two dedicated tasks above.
            for (AdBeacon beaconType : beaconTypes) {
                beacons.add(new BeaconTask(
                        loadParams,
                        beaconType,
                        new ViewBeaconHandler(callback),
                        ad.key
                ));
            }

        }
        this.beacons = beacons;
        this.quarterBeacon = quarterBeacon;
        this.halfBeacon = halfBeacon;
        this.threeQuarterBeacon = threeQuarterBeacon;
    }
}
