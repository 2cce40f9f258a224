/*
 * Supplies fixed sample content and inert providers for the native template previews, so a preview
 * sends no requests.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AssetPathProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.GetUrlProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.PostUrlProvider

// Sample content and do-nothing providers for the template previews.
internal object NativeImagePreviewData {
    /**
     * Fixed medium-template data, with both click handlers left null.
     */
    fun nativeMediumImageData() = NativeMediumData(
        mainImage = NativeAd2.Icon(uri = "https://image.example"),
        title = NativeAd2.TextBlock("Some Title"),
        description = NativeAd2.TextBlock("Description"),
        icon = NativeAd2.Icon(uri = "https://logo.example"),
        rating = NativeAd2.Rating(ratingValue = 3f, reviewCount = 300),
        cta = NativeAd2.CallToAction("Learn more"),
        onAdClick = null,
        onSecondaryClick = null,
    )
}

internal class FakeAssetPathProvider : AssetPathProvider {
    /**
     * Returns the URL itself as the asset's path.
     */
    override fun path(url: String) = url
}

internal class FakeGetUrlProvider : GetUrlProvider {
    /**
     * Drops every request; nothing is sent.
     */
    override fun get(url: String) {}
}

internal class FakePostUrlProvider : PostUrlProvider {
    /**
     * Drops the URL and body unsent.
     */
    override fun post(url: String, body: String) {}
}
