package com.elvovia.ad.internal.ad.beacon;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** When a beacon fires: once an event of its kind has lasted timeMs (a view shown, a movie played). */
public final class AdBeacon {
    public static final int EVENT_VIEW = 0;
    public static final int EVENT_CLICK = 1;
    public static final int EVENT_PLAY = 2;

    public final int event;
    public final long timeMs;

    public AdBeacon(int event, long timeMs) {
        this.event = event;
        this.timeMs = timeMs;
    }

    public AdBeacon(JSONObject json) throws JSONException {
        this(json.getInt("event"), json.getLong("time"));
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof AdBeacon && event == ((AdBeacon) obj).event && timeMs == ((AdBeacon) obj).timeMs;
    }

    @Override
    public int hashCode() {
        return 31 * event + Long.hashCode(timeMs);
    }
}
