package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.ad.AdKey;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.bgtask.BeaconFetchTask;

/** One beacon of a shown ad: fires once, when its event has lasted long enough, by sending it and telling its listener. */
public final class BeaconTask {
    @NonNull public final FiveAdParams params;
    @NonNull public final AdBeacon beacon;
    @NonNull public final BeaconListener listener;
    @NonNull public final AdKey adKey;
    public boolean fired;

    public BeaconTask(
            @NonNull FiveAdParams params,
            @NonNull AdBeacon beacon,
            @NonNull BeaconListener listener,
            @NonNull AdKey adKey) {
        this.params = params;
        this.beacon = beacon;
        this.listener = listener;
        this.adKey = adKey;
    }

    /** An event of the ad's display: its kind, when, and how long it has lasted. */
    public void onEvent(int event, long timestamp, long elapsedMs) {
        // Once fired, all later events are ignored. It fires at the first matching event that has
        // lasted at least timeMs.
        if (fired || event != beacon.event || elapsedMs < beacon.timeMs) {
            return;
        }
        fired = true;
        // The send is queued on the shared task runner. The listener is told right away, not when
        // the send completes.
        params.taskRunner.enqueue(
                new BeaconFetchTask(new Beacon(adKey, beacon, timestamp), params.adConfigHolder, params.httpClient));
        listener.onFired(timestamp, beacon);
    }

    public interface BeaconListener {
        void onFired(long timestamp, @NonNull AdBeacon beacon);
    }
}
