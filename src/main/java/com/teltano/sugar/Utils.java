/*
 * Static helpers: converting flat JSON to and from a Bundle, a readable device name, an image
 * check by file extension, and converting dp to pixels.
 */
package com.teltano.sugar;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static Bundle jsonToBundle(String json) {
        // Null or empty text gives null. Malformed JSON fails in the JSONObject constructor, so
        // the Bundle comes back empty.
        if (TextUtils.isEmpty(json)) return null;
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = jsonObject.get(key);
                // Whole numbers become longs and other numbers doubles. Everything else, including
                // nested objects, arrays and JSON null, is stored as its string form:
                // {"a":1,"b":1.5,"c":true} gives a=1L, b=1.5 and c="true".
                if (value instanceof Integer || value instanceof Long) {
                    bundle.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            Log.w("Utils", "jsonToBundle:" + e.getMessage());
        }
        return bundle;
    }

    public static String bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    Log.w("Utils", "bundleToJson:" + e.getMessage());
                }
            }
        }
        return json.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer "Acme" with model "acme X1" gives "acme X1", but with model "X1"
        // it gives "Acme X1".
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static boolean isSupportedImage(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        // The check ignores case, so "PHOTO.JPG" passes.
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".bmp") || lower.endsWith(".gif");
    }

    public static float dp2px(Context context, float dp) {
        // Example: at density 2.0, 16 dp is 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
