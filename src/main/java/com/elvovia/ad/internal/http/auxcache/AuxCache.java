package com.elvovia.ad.internal.http.auxcache;

/** The cache of the ads' images and other small files; the files here use only its type. */
public final class AuxCache {
}
