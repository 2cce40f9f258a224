package com.elvovia.ad.internal.ad.custom_layout;

import androidx.annotation.NonNull;

/** The names of the custom layout's gravities, 1 to 9, left to right and top to bottom. */
public final class GravityNames {
    private static final String[] NAMES = {
            "TOP_LEFT", "TOP", "TOP_RIGHT", "LEFT", "CENTER", "RIGHT", "BOTTOM_LEFT", "BOTTOM", "BOTTOM_RIGHT"};

    @NonNull
    public static String toName(int gravity) {
        return gravity >= 1 && gravity <= NAMES.length ? NAMES[gravity - 1] : "null";
    }
}
