package com.elvovia.ad;

import androidx.annotation.NonNull;

public final class StringUtil {
    @NonNull
    public static StringBuilder newBuilder(@NonNull String prefix) {
        return new StringBuilder(prefix);
    }
}
