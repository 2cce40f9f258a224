package com.chartboost.sdk.impl

/**
 * Loads an ad and the assets necessary for rendering it to be displayed.
 * */
internal interface AdRequestLoader {
    /**
     * Asset downloads and the ad unit result are reported through separate callbacks.
     */
    fun load(
        appRequest: AppRequest,
        adTypeTraitsName: String,
        assetDownloadedCallback: AssetDownloadedCallback,
        adUnitLoaderCallback: AdUnitLoaderCallback
    )
}
