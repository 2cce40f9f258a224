/*
 * An ad's identity as a value, read from the id, version and creative_id JSON fields. Two keys are
 * equal only when all three match, so a new version or a new creative of the same ad is a
 * different key. It serves as a map key in the cache index and supplies the a, av and cr beacon
 * parameters.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/** An ad's identity: its id, version and creative. */
public final class AdKey {
    @NonNull public final String adId;
    public final int adVersion;
    @NonNull public final String creativeId;

    public AdKey(@NonNull String adId, int adVersion, @NonNull String creativeId) {
        this.adId = adId;
        this.adVersion = adVersion;
        this.creativeId = creativeId;
    }

    public AdKey(@NonNull JSONObject json) throws JSONException {
        // A missing id, version or creative_id throws JSONException.
        this(json.getString("id"), json.getInt("version"), json.getString("creative_id"));
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AdKey)) {
            return false;
        }
        AdKey other = (AdKey) obj;
        return adId.equals(other.adId) && adVersion == other.adVersion && creativeId.equals(other.creativeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping HashMap lookups consistent
        // with equals.
        return Objects.hash(adId, adVersion, creativeId);
    }
}
