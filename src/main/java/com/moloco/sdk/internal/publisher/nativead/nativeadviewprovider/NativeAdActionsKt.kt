/*
 * Builds the items of a native ad template from NativeAdData by reading fixed asset slots, casting
 * each to the subtype that slot is expected to hold, and wrapping its text, url or value with a
 * click callback. Every slot builder returns null when its slot holds null. A present asset of a
 * different subtype makes the cast throw. Click callbacks pass an asset id, or null, back to the
 * caller's onAssetIdClick.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdData
import kotlin.text.toFloatOrNull

// Only assets that carry a link get a click action.
internal fun NativeAdAsset.buildTemplateClickAction(onAssetIdClick: (Int?) -> Unit): (() -> Unit)? {
    // The link only decides whether a click action exists. The returned lambda reports the
    // assetId, not the link, so a null link gives a null action and the item stays unclickable.
    this.link?.let {
        return { onAssetIdClick(this.assetId) }
    }
    return null
}

internal fun NativeAdData.buildCallToActionItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.CallToAction? =
    (this.assets[8] as NativeAdAsset.Data?)?.let {
        NativeAd2.CallToAction(
            text = it.value,
            onClick = { onAssetIdClick(it.assetId) }
        )
    }

/**
 * The declared type is nullable, but this always returns a lambda, which reports a click with no
 * asset id.
 */
internal fun buildNullClickAction(onAssetIdClick: (Int?) -> Unit): (() -> Unit)? = {
    onAssetIdClick(null)
}

internal fun NativeAdData.buildIconItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.Icon? =
    (this.assets[0] as NativeAdAsset.Image?)?.let {
        NativeAd2.Icon(
            uri = it.url,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildTitleItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.assets[4] as NativeAdAsset.Title?)?.let {
        NativeAd2.TextBlock(
            text = it.text,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildAssetFiveItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.assets[5] as NativeAdAsset.Data?)?.let {
        NativeAd2.TextBlock(
            text = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildRatingItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.Rating? =
    (this.assets[7] as NativeAdAsset.Data?)?.let {
        NativeAd2.Rating(
            ratingValue = it.value.toFloatOrNull() ?: 0f,
            reviewCount = 5,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildAssetSixItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.assets[6] as NativeAdAsset.Data?)?.let {
        NativeAd2.TextBlock(
            text = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildMainImageItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.Icon? =
    (this.assets[1] as NativeAdAsset.Image?)?.let {
        NativeAd2.Icon(
            uri = it.url,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun privacyClickIfEnabled(enabled: Boolean, onPrivacyClick: () -> Unit): (() -> Unit)? {
    // Returns the caller's lambda unchanged, or null, so a disabled privacy link gets no click
    // handler.
    return if (enabled) onPrivacyClick else null
}
