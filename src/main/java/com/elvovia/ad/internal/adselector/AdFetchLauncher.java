package com.elvovia.ad.internal.adselector;

/** Starts ad fetches for AdSelector; the files here use only its type. */
public final class AdFetchLauncher {
}
