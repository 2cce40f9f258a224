package com.elvovia.ad.internal.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/** A list added to from any thread and read as a copy. */
public final class CacheList<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public synchronized void add(@NonNull T item) {
        items.add(item);
    }

    @NonNull
    public synchronized ArrayList<T> getAll() {
        return new ArrayList<>(items);
    }
}
