/*
 * Lays out a medium native ad inside NativeContainer. A padded row holds the icon beside a column
 * of title, optional description and optional rating; below it come the caller's content, then the
 * call-to-action. The container gets data.onAdClick as its click handler and data.onSecondaryClick
 * as its privacy handler. The content lambda runs in ColumnScope, so a caller such as
 * NativeMediumVideo can add a weighted media slot between the row and the CTA. Shared
 * horizontalPadding keeps that slot lined up with the row.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.CTAMedium
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageMedium
import com.moloco.sdk.internal.publisher.nativead.ui.RatingMedium
import com.moloco.sdk.internal.publisher.nativead.ui.sponsorTextMedium
import com.moloco.sdk.internal.publisher.nativead.ui.titleMedium

/**
 * Start and end inset for the icon row, also used by NativeMediumVideo so its video lines up with
 * the row's edges.
 */
val horizontalPadding = 19.dp

@Composable
fun NativeMedium(
    modifier: Modifier = Modifier,
    data: NativeAd2,
    content: @Composable ColumnScope.() -> Unit
) = NativeContainer(
    modifier = modifier,
    showSponsorLabel = true,
    onClick = data.onAdClick,
    onPrivacyClick = data.onSecondaryClick
) { showHeader ->
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .padding(
                start = horizontalPadding,
                top = when (showHeader) {
                    // When the container reports showHeader, the row gets no top padding.
                    // Otherwise it gets a 16dp top inset.
                    true -> 0.dp
                    else -> 16.dp
                },
                end = horizontalPadding
            )
    ) {
        // The icon, title, description, rating and CTA each take their own onClick, separate from
        // the container-level onAdClick.
        IconImageMedium(
            imageUri = data.icon.uri,
            onClick = data.icon.onClick
        )
        Column(
            modifier = Modifier
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            titleMedium(
                title = data.title.text,
                onClick = data.title.onClick
            )
            // With a null description nothing is emitted, and the rating moves up under the title.
            data.description?.let {
                sponsorTextMedium(
                    description = it.text,
                    onClick = it.onClick
                )
            }
            data.rating?.let {
                // toInt() truncates toward zero, so a rating of 3.7f is shown as 3.
                RatingMedium(
                    ratingValue = it.ratingValue.toInt(),
                    reviewCount = it.reviewCount,
                    onClick = it.onClick
                )
            }
        }
    }
    // Caller content sits between the header row and the CTA. An empty lambda, as in the preview,
    // leaves only those two.
    content()
    CTAMedium(
        text = data.cta.text,
        onClick = data.cta.onClick
    )
}

/**
 * Sample data with both optional blocks filled, so every element of the row is drawn. The empty
 * content lambda adds nothing between the row and the CTA.
 */
@Composable
private fun NativeMediumPreview() = MaterialTheme {
    val previewData = NativeAd2(
        title = NativeAd2.TextBlock(
            text = "Some Title"
        ),
        description = NativeAd2.TextBlock(
            text = "Description"
        ),
        icon = NativeAd2.Icon(
            uri = "https://logo.example"
        ),
        cta = NativeAd2.CallToAction(
            text = "Learn more"
        ),
        rating = NativeAd2.Rating(
            ratingValue = 3f,
            reviewCount = 300_000
        )
    )
    NativeMedium(
        modifier = Modifier
            .width(350.dp)
            .wrapContentHeight()
            .padding(8.dp),
        data = previewData
    ) {
    }
}
