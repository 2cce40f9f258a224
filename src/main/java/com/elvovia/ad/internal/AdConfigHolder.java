/*
 * Builds the SDK's request URLs. Every request gets the app id as parameter i. A beacon URL also
 * carries the ad key, the beacon's event and threshold, and the time it fired. buildUrl sorts the
 * parameters by name before appending them, so the same parameters always give the same query
 * string.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.base_url.BaseUrl;
import com.elvovia.ad.internal.beacon.Beacon;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Builds the URLs of the SDK's requests from the app's id and the server hosts. */
public final class AdConfigHolder {
    @NonNull public final BaseUrl baseUrl;
    @NonNull public final String appId;

    public AdConfigHolder(@NonNull BaseUrl baseUrl, @NonNull String appId) {
        this.baseUrl = baseUrl;
        this.appId = appId;
    }

    /**
     * Adds the parameters every request shares; an i already in the map is overwritten.
     */
    public void addCommonParams(@NonNull Map<String, String> params) {
        params.put("i", appId);
    }

    @NonNull
    public static String buildUrl(@NonNull Uri.Builder builder, @NonNull String path, @NonNull Map<String, String> params) {
        builder.path(path);
        // The TreeMap orders keys alphabetically, so a beacon's query always reads a, av, bt, cr,
        // e, i, it, whatever the HashMap's order.
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @NonNull
    public String buildBeaconUrl(@NonNull Beacon beacon) {
        HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        params.put("a", beacon.adKey.adId);
        params.put("av", "" + beacon.adKey.adVersion);
        params.put("cr", beacon.adKey.creativeId);
        params.put("e", "" + beacon.beacon.event);
        // bt is the beacon's threshold from AdBeacon.timeMs; it, below, is when this beacon fired.
        params.put("bt", "" + beacon.beacon.timeMs);
        params.put("it", "" + beacon.timestamp);
        // Always https on the beacon host, which may include a port, with the path bcn.
        return buildUrl(new Uri.Builder().scheme("https").authority(baseUrl.beaconHost), "bcn", params);
    }
}
