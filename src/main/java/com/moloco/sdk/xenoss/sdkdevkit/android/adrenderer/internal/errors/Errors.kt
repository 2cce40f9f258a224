/*
 * Lists the error kinds the renderers report; each enum constant can be passed wherever an
 * AdError2 is expected.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors

// An error of the ad renderers.
interface AdError2

enum class NativeAdErrorType : AdError2 {
    NATIVE_AD_PARSE_ERROR,
    NATIVE_AD_MEDIUM_VIEW_VAST_ASSET_LOAD_ERROR,
}

enum class RendererError : AdError2 {
    VAST_PARSE_ERROR,
    VIDEO_PLAYBACK_ERROR,
}
