package com.elvovia.ad.internal.media_user_attribute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The attributes the app set for its user. */
public final class UserAttributes {
    @NonNull public final List<UserAttribute> entries;

    public UserAttributes(@NonNull List<UserAttribute> entries) {
        this.entries = entries;
    }

    /** The attributes as stored: a JSON array of {"k", "v"}; null if they can't be written. */
    @Nullable
    public byte[] toBytes() {
        try {
            JSONArray array = new JSONArray();
            for (UserAttribute entry : entries) {
                array.put(new JSONObject().put("k", entry.key).put("v", entry.value));
            }
            return array.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return null;
        }
    }
}
