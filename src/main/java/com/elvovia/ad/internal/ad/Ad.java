/*
 * Parses one ad from the server's JSON: its key, tracking token, creative type, movie fields,
 * expiry, impression and click events, extra beacons and per-slot format configs. A missing
 * required key, or one of the wrong type, makes the constructor throw JSONException.
 * movie_playback_mode, movie_length and beacons are optional. The slot map is what lets
 * getFormatConfig tell whether the ad may serve a given slot.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.AdBeacon;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** An ad as the server sends it. */
public final class Ad {
    @NonNull public final AdKey key;
    @NonNull public final String trackingToken;
    public final int adType;
    @NonNull public final CreativeType creativeType;
    public final int moviePlaybackMode;
    public final long movieLength;
    public final long expireTimeMillis;
    @NonNull public final AdEvent impression;
    @NonNull public final AdEvent click;
    @NonNull private final List<AdBeacon> beacons = new ArrayList<>();
    @NonNull private final Map<String, FormatConfig> formatConfigs = new HashMap<>();

    public Ad(@NonNull JSONObject json) throws JSONException {
        this.key = new AdKey(json);
        this.trackingToken = json.getString("tracking_token");
        this.adType = json.getInt("ad_type");
        // Upper-casing with Locale.ROOT makes "movie" map to MOVIE on any device locale; an
        // unknown value throws IllegalArgumentException, not JSONException.
        this.creativeType = CreativeType.valueOf(json.getString("creative_type").toUpperCase(Locale.ROOT));
        // optInt and optLong give 0 when the key is missing, so a still-image ad reads as mode 0
        // and length 0.
        this.moviePlaybackMode = json.optInt("movie_playback_mode");
        this.movieLength = json.optLong("movie_length");
        // AdValidator treats the ad as valid only for request times strictly below this value.
        this.expireTimeMillis = json.getLong("expire_time");
        this.impression = new AdEvent(json.getJSONObject("impression"));
        this.click = new AdEvent(json.getJSONObject("click"));
        JSONArray beaconList = json.optJSONArray("beacons");
        // A missing or null beacons entry leaves the list empty; an element that is not an object
        // throws JSONException.
        for (int i = 0; beaconList != null && i < beaconList.length(); i++) {
            beacons.add(new AdBeacon(beaconList.getJSONObject(i)));
        }
        // format_configs itself is required, even though each slot's entry may lack both layouts.
        JSONObject configs = json.getJSONObject("format_configs");
        for (Iterator<String> slotIds = configs.keys(); slotIds.hasNext(); ) {
            String slotId = slotIds.next();
            formatConfigs.put(slotId, new FormatConfig(configs.getJSONObject(slotId)));
        }
    }

    /** The beacons the server asks for besides the standard ones. */
    @NonNull
    public List<AdBeacon> getBeacons() {
        // Returns the internal list itself, so a caller that changes it changes the ad.
        return beacons;
    }

    /** The ad's format config for a slot, null if the ad can't serve that slot. */
    @Nullable
    public static FormatConfig getFormatConfig(@NonNull Ad ad, @NonNull String slotId) {
        // Looks up by the slot id exactly as it appears in the JSON keys; there is no case
        // folding.
        return ad.formatConfigs.get(slotId);
    }
}
