/*
 * Builds three shared, lazily created sets of native-ad request requirements that differ only in
 * whether they add a main image asset or a video asset to a common base. Each set maps its assets
 * by id and uses the same event tracker list. Small factory functions fix each asset's id, type
 * and length. Title, icon, call-to-action, image and video assets are required by default, and the
 * three data assets are optional.
 */
package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.Asset.Data
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.Asset.Image
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.Asset.Title
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.Asset.Video
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements.Requirements.EventTracker

/**
 * Built once on first access and shared by all three requirement sets, so they refer to the same
 * list instance.
 */
private val defaultEventTrackers by lazy {
    listOf(
        EventTracker(
            event = 1,
            methods = listOf(1)
        )
    )
}

/**
 * associateBy keeps only the last asset for a repeated id, so the factory ids must stay distinct
 * or an asset would be dropped without notice. The set is built on first read and then reused.
 */
internal val requirementsWithoutImageOrVideo: Requirements by lazy {
    Requirements(
        assets = listOf(
            createTitleAsset(),
            createDownloadsDataAsset(),
            createCtaDataAsset(),
            createIconAsset(),
            createPriceDataAsset(),
            createSalePriceDataAsset(),
        ).associateBy { it.id },
        eventTrackers = defaultEventTrackers
    )
}

/**
 * Holds the base assets plus the main image asset under id 1.
 */
internal val requirementsWithImage: Requirements by lazy {
    Requirements(
        assets = listOf(
            createTitleAsset(),
            createDownloadsDataAsset(),
            createCtaDataAsset(),
            createIconAsset(),
            createMainImageAsset(),
            createPriceDataAsset(),
            createSalePriceDataAsset(),
        ).associateBy { it.id },
        eventTrackers = defaultEventTrackers
    )
}

/**
 * Holds the base assets plus the video asset under id 3. The only image it includes is the icon.
 */
internal val requirementsWithVideo: Requirements by lazy {
    Requirements(
        assets = listOf(
            createTitleAsset(),
            createDownloadsDataAsset(),
            createCtaDataAsset(),
            createIconAsset(),
            createVideoAsset(),
            createPriceDataAsset(),
            createSalePriceDataAsset(),
        ).associateBy { it.id },
        eventTrackers = defaultEventTrackers
    )
}

/**
 * The required flag can be overridden, but every call in this file uses the default, so the title
 * is always required here.
 */
private fun createTitleAsset(required: Boolean = true) = Title(
    id = 4,
    required = required,
    maxChars = 70
)

private fun createIconAsset(required: Boolean = true) = Image(
    id = 0,
    required = required,
    type = 1
)

private fun createMainImageAsset(required: Boolean = true) = Image(
    id = 1,
    required = required,
    type = 3
)

private fun createBannerImageAsset(required: Boolean = true) = Image(
    id = 2,
    required = required,
    type = 501
)

private fun createVideoAsset(required: Boolean = true) = Video(
    id = 3,
    required = required
)

/**
 * The data asset factories default to required = false, unlike the title, icon and call-to-action
 * factories, so these fields are requested as optional.
 */
private fun createDownloadsDataAsset(required: Boolean = false) = Data(
    id = 5,
    required = required,
    type = 1,
    length = 25
)

private fun createPriceDataAsset(required: Boolean = false) = Data(
    id = 6,
    required = required,
    type = 2,
    length = 150
)

private fun createSalePriceDataAsset(required: Boolean = false) = Data(
    id = 7,
    required = required,
    type = 3,
    length = 5
)

private fun createCtaDataAsset(required: Boolean = true) = Data(
    id = 8,
    required = required,
    type = 12,
    length = 100
)
