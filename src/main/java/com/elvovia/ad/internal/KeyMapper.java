package com.elvovia.ad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names the stored data of a cache key: a URL by its SHA-1; other keys are left to the caller (null). */
public final class KeyMapper {
    @Nullable
    public static String map(@NonNull String key) {
        if (!key.contains("://")) {
            return null;
        }
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
