/*
 * Renders a small native ad from a NativeAd2 inside a NativeContainer, which gets the ad-level
 * click, the secondary click as its privacy click, and a sponsor label. The layout is a row with
 * the icon on the left and a column beside it holding the title above a lower row. In that lower
 * row, the optional description and rating stack on the left and the call-to-action sits on the
 * right. Each element forwards its own click handler from the data.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.CTASmall
import com.moloco.sdk.internal.publisher.nativead.ui.IconImageSmall
import com.moloco.sdk.internal.publisher.nativead.ui.RatingSmall
import com.moloco.sdk.internal.publisher.nativead.ui.sponsorTextSmall
import com.moloco.sdk.internal.publisher.nativead.ui.titleSmall

private val OUTER_PADDING = 14.dp

// Vertical padding above and below the content row.
private val SECTION_PADDING = 18.dp

// Padding between elements within a section.
private val ELEMENT_PADDING = 10.dp

@Composable
public fun NativeSmall(modifier: Modifier = Modifier, data: NativeAd2) {
    // The container tells the content whether it shows a header. When it does, top padding drops
    // to 0dp so the row sits right under it. Otherwise the row gets SECTION_PADDING (18dp) above
    // and below.
    NativeContainer(
        modifier = modifier,
        showSponsorLabel = true,
        onClick = data.onAdClick,
        onPrivacyClick = data.onSecondaryClick,
    ) { showHeader: Boolean ->
        Row(
            modifier = Modifier
                .padding(
                    start = horizontalPadding,
                    end = horizontalPadding,
                    bottom = SECTION_PADDING,
                    top = if (showHeader) 0.dp else SECTION_PADDING,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon
            IconImageSmall(imageUri = data.icon.uri, onClick = data.icon.onClick)

            // Title
            Column(
                modifier = Modifier.padding(start = ELEMENT_PADDING),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                titleSmall(
                    text = data.title.text,
                    onClick = data.title.onClick,
                )

                // The weighted column is sized from the width left after the CTA, so the button
                // keeps its natural width while the description and rating share the remainder.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null description or rating is simply not drawn. The rating is cut to an
                    // Int, so 4.5f is passed as 4.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Description
                        data.description?.let { description ->
                            sponsorTextSmall(
                                text = description.text,
                                onClick = description.onClick
                            )
                        }

                        // Rating
                        data.rating?.let { rating ->
                            RatingSmall(
                                ratingValue = rating.ratingValue.toInt(),
                                reviewCount = rating.reviewCount,
                                onClick = rating.onClick,
                            )
                        }
                    }

                    // Call to action
                    CTASmall(
                        modifier = Modifier.padding(start = ELEMENT_PADDING),
                        text = data.cta.text,
                        onClick = data.cta.onClick,
                    )
                }
            }
        }
    }
}

/**
 * Sample ad with every optional field filled, an empty icon URI and no click handlers except an
 * empty CTA lambda.
 */
@Composable
private fun NativeSmallPreview() {
    MaterialTheme {
        NativeSmall(
            data = NativeAd2(
                title = NativeAd2.TextBlock("Title", null),
                description = NativeAd2.TextBlock("Description", null),
                icon = NativeAd2.Icon("", null),
                rating = NativeAd2.Rating(4.5f, 100, null),
                cta = NativeAd2.CallToAction("Install") {},
                onAdClick = null,
                onSecondaryClick = null,
            )
        )
    }
}
