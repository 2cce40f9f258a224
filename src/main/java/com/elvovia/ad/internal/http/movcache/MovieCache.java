package com.elvovia.ad.internal.http.movcache;

/** The cache of the ads' movies; the files here use only its type. */
public final class MovieCache {
}
