package com.chartboost.sdk.impl

/** Told how the load of an ad unit ended. */
internal interface AdUnitLoaderCallback
