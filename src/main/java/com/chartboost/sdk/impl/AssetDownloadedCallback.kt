package com.chartboost.sdk.impl

/** Told when an ad's assets are downloaded. */
internal interface AssetDownloadedCallback
