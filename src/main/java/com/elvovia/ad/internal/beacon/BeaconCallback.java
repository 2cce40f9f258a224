package com.elvovia.ad.internal.beacon;

/** The ad that a beacon handler acts for. */
public interface BeaconCallback {
}
