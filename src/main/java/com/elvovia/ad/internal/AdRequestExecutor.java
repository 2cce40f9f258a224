package com.elvovia.ad.internal;

/** Sends AdSelector's ad-check requests; the files here use only its type. */
public final class AdRequestExecutor {
}
