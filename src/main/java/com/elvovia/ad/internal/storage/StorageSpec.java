package com.elvovia.ad.internal.storage;

/** Where a cache entry's data is stored; StorageEntryKey says where. */
public interface StorageSpec {
}
