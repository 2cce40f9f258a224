/*
 * Native ad data that adds a video model to the NativeAd2 fields; NativeMediumVideo renders it.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel

class NativeVideoData(
    val video: VideoModel,
    title: TextBlock,
    description: TextBlock?,
    icon: Icon,
    rating: Rating?,
    cta: CallToAction,
    onAdClick: (() -> Unit)?,
    onSecondaryClick: (() -> Unit)?
) : NativeAd2(
    title = title,
    description = description,
    icon = icon,
    rating = rating,
    cta = cta,
    onAdClick = onAdClick,
    onSecondaryClick = onSecondaryClick
) {
    /**
     * Holds the player's view model and one nullable handler, which NativeMediumVideo uses for
     * every click on the video.
     */
    class VideoModel(
        val vastAdViewModel: AdViewModel,
        val onClick: (() -> Unit)?
    )
}
