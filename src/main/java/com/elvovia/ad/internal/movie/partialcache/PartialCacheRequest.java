package com.elvovia.ad.internal.movie.partialcache;

/** A player's request for movie data that is still being downloaded; the files here use only its type. */
public final class PartialCacheRequest {
}
