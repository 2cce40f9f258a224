package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.beacon.AdBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/** An event of an ad that the server counts (its impression, its click) and the beacon it fires. */
public final class AdEvent {
    @NonNull public final AdBeacon beacon;

    public AdEvent(@NonNull JSONObject json) throws JSONException {
        this.beacon = new AdBeacon(json.getJSONObject("beacon"));
    }
}
