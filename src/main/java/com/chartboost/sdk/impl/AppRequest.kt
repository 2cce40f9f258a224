package com.chartboost.sdk.impl

/** A request of the app for an ad, as AdRequestLoader loads it. */
internal class AppRequest
