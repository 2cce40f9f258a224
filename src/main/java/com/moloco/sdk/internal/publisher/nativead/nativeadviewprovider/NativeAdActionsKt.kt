package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeAd2
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdData
import kotlin.text.toFloatOrNull

// Only assets that carry a link get a click action.
internal fun NativeAdAsset.buildTemplateClickAction(onAssetIdClick: (Int?) -> Unit): (() -> Unit)? {
    this.link?.let {
        return { onAssetIdClick(this.assetId) }
    }
    return null
}

internal fun NativeAdData.buildAssetClickAction(onAssetIdClick: (Int?) -> Unit): NativeAd2.CallToAction? =
    (this.ratingAssets[8] as NativeAdAsset.RatingAsset?)?.let {
        NativeAd2.CallToAction(
            text = it.value,
            onClick = { onAssetIdClick(it.assetId) }
        )
    }

internal fun buildNullClickAction(onAssetIdClick: (Int?) -> Unit): (() -> Unit)? = {
    onAssetIdClick(null)
}

internal fun NativeAdData.buildAssetZeroItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.Icon? =
    (this.titleAssets[0] as NativeAdAsset.TitleAsset?)?.let {
        NativeAd2.Icon(
            url = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildAssetFourItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.textAssets[4] as NativeAdAsset.TextAsset?)?.let {
        NativeAd2.TextBlock(
            text = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildAssetFiveItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.ratingAssets[5] as NativeAdAsset.RatingAsset?)?.let {
        NativeAd2.TextBlock(
            text = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildRatingItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.Rating? =
    (this.ratingAssets[7] as NativeAdAsset.RatingAsset?)?.let {
        NativeAd2.Rating(
            value = it.value.toFloatOrNull() ?: 0f,
            total = 5,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun NativeAdData.buildAssetSixItem(onAssetIdClick: (Int?) -> Unit): NativeAd2.TextBlock? =
    (this.textAssets[6] as NativeAdAsset.TextAsset?)?.let {
        NativeAd2.TextBlock(
            text = it.value,
            onClick = it.buildTemplateClickAction(onAssetIdClick)
        )
    }

internal fun privacyClickIfEnabled(enabled: Boolean, onPrivacyClick: () -> Unit): (() -> Unit)? {
    return if (enabled) onPrivacyClick else null
}
