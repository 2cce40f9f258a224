/*
 * Turns a VAST show listener into a native ad show listener, so the native banner reports show
 * events through the caller's existing callbacks.
 */
package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener

internal fun createNativeBannerAdShowListener(listener: VastAdShowListener): NativeAdShowListener {
    return wrapShowListener(listener)
}

private fun wrapShowListener(listener: VastAdShowListener): NativeAdShowListener {
    // The object body is empty, so any NativeAdShowListener members not inherited from
    // VastAdShowListener must already have default implementations.
    return object : NativeAdShowListener, VastAdShowListener by listener {}
}
