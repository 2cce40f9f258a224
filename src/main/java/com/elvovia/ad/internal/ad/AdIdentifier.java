package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Identifies a cached resource of an ad, such as an image, by its key (its URL). */
public final class AdIdentifier {
    @NonNull public final String key;

    public AdIdentifier(@NonNull String key) {
        this.key = key;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof AdIdentifier && key.equals(((AdIdentifier) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
