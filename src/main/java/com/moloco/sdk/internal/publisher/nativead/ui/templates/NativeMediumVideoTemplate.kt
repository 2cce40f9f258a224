/*
 * Builds the medium video native ad by reusing NativeMedium and putting a VAST video player in its
 * content slot, between the header row and the CTA. The close, sound, skip and CTA buttons are
 * turned off, along with the progress bar, so only the video surface shows, on black. The player's
 * ad-click, privacy and CTA callbacks all go to video.onClick. The modifier also passes
 * video.onClick to withOptionalClick. These handlers are separate from the ad-level onAdClick and
 * onSecondaryClick. The given viewVisibilityTracker goes to the player unchanged.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.withOptionalClick
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastVideoAdView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastVideoCallbacks

@Composable
fun NativeMediumVideo(
    modifier: Modifier = Modifier,
    data: NativeVideoData,
    viewVisibilityTracker: ViewVisibilityTracker
) {
    // NativeVideoData extends NativeAd2, so the same object supplies the header fields and the
    // video.
    NativeMedium(
        modifier = modifier,
        data = data
    ) {
        val video = data.video

        // weight(1f) is usable because the slot runs in ColumnScope. As the only weighted child,
        // the video takes whatever height the row and the CTA leave.
        VastVideoAdView(
            viewModel = video.vastAdViewModel,
            modifier = Modifier
                .padding(horizontal = horizontalPadding, vertical = 6.dp)
                .weight(1f)
                .fillMaxWidth()
                .withOptionalClick(video.onClick),
            backgroundColor = Color.Black,
            closeButton = null,
            soundButton = null,
            skipButton = null,
            ctaButton = null,
            callbacks = VastVideoCallbacks(
                onAdClicked = video.onClick,
                onPrivacyClick = video.onClick,
                onCtaClick = video.onClick,
            ),
            progressBar = null,
            viewVisibilityTracker = viewVisibilityTracker
        )
    }
}

/**
 * Builds the view model from fake providers and sets onClick to null, so the preview has no video
 * click handler.
 */
@Composable
private fun NativeMediumVideoPreview() = MaterialTheme {
    val previewData = NativeVideoData(
        title = NativeAd2.TextBlock("Video"),
        description = NativeAd2.TextBlock("Description"),
        icon = NativeAd2.Icon(uri = "https://logo.example"),
        rating = NativeAd2.Rating(ratingValue = 3f, reviewCount = 300_000),
        cta = NativeAd2.CallToAction("Learn more"),
        video = NativeVideoData.VideoModel(
            vastAdViewModel = VastAdViewModel(
                assetPathProvider = FakeAssetPathProvider(),
                getUrlProvider = FakeGetUrlProvider(),
                postUrlProvider = FakePostUrlProvider()
            ),
            onClick = null
        ),
        onAdClick = {},
        onSecondaryClick = {}
    )
    // The tracker comes from ServiceLocator, not from a fake.
    NativeMediumVideo(
        modifier = Modifier
            .width(350.dp)
            .wrapContentHeight()
            .padding(8.dp),
        data = previewData,
        viewVisibilityTracker = ServiceLocator.VisibilityTracking.viewVisibilityTracker()
    )
}
