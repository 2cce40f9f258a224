/*
 * Defines the publisher-facing load contract, the ad and error values its listener receives, and
 * the ad formats.
 */
package com.moloco.sdk.publisher

interface AdLoad {
    val isLoaded: Boolean

    fun load(bidResponseJson: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)

        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

data class MolocoAd(val adUnitId: String)

/**
 * Wraps an ad unit id as the MolocoAd handed to listeners.
 */
internal fun String.createAdInfo() = MolocoAd(this)

data class MolocoAdError(
    val networkName: String,
    val adUnitId: String,
    val errorType: ErrorType,
    val description: String,
) {
    enum class ErrorType {
        SDK_INVALID_CONFIGURATION,
        AD_BID_PARSE_ERROR,
        AD_LOAD_FAILED,
        AD_LOAD_TIMEOUT_ERROR,
        AD_SHOW_ERROR,
    }
}

enum class AdFormatType {
    INTERSTITIAL,
    REWARDED,
    NATIVE;

    /**
     * Lowercases the name and capitalizes its first letter, so REWARDED becomes Rewarded.
     */
    fun toTitlecase(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}
