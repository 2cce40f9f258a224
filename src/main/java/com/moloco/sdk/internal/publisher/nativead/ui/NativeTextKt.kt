/*
 * Text styles for native ad templates. Every wrapper goes through nativeAdText, which draws a
 * Material Text that cuts overflow with an ellipsis. The wrappers fix the font size, weight and
 * line count for titles, sponsor text, the "Sponsored" label, ratings and the privacy icon, and
 * hand any click handler to withOptionalClick. The secondary pieces share one gray, so changing
 * secondaryColor restyles them all at once.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used for the sponsor text, the label, both ratings, and the privacy icon's ring and letter.
 */
private val secondaryColor = Color.Gray

/**
 * Text longer than maxLines is cut and ends in an ellipsis. A null fontWeight or textAlign, or an
 * Unspecified color, leaves Text to take the value from its style.
 */
@Composable
internal fun nativeAdText(
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    maxLines: Int,
    textAlign: TextAlign?,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * titleSmall and titleMedium differ only in font size, 14sp against 16sp. Both keep titles to one
 * line.
 */
@Composable
internal fun titleSmall(text: String, onClick: (() -> Unit)?) =
    nativeAdText(text, 14.sp, FontWeight.SemiBold, 1, null, Modifier.withOptionalClick(onClick))

@Composable
internal fun titleMedium(title: String, onClick: (() -> Unit)?) =
    nativeAdText(title, 16.sp, FontWeight.SemiBold, 1, null, Modifier.withOptionalClick(onClick))

/**
 * The small variant is one line at 11sp. The medium one below allows two lines at 12sp in the same
 * gray.
 */
@Composable
internal fun sponsorTextSmall(text: String, onClick: (() -> Unit)?) =
    nativeAdText(text, 11.sp, null, 1, null, Modifier.withOptionalClick(onClick), secondaryColor)

@Composable
internal fun sponsorTextMedium(description: String, onClick: (() -> Unit)?) =
    nativeAdText(description, 12.sp, null, 2, null, Modifier.withOptionalClick(onClick), secondaryColor)

/**
 * The label takes a caller's modifier instead of a click handler, so the caller decides whether it
 * reacts to touches.
 */
@Composable
internal fun sponsorLabel(modifier: Modifier = Modifier) =
    nativeAdText("Sponsored", 9.sp, FontWeight.Medium, 1, null, modifier, secondaryColor)

// The AdChoices-style "i" that opens the privacy page.
@Composable
internal fun privacyIcon(onPrivacyClick: () -> Unit) {
    // The 16dp circle with a 1dp ring is the touch target, so a tap anywhere in it, not only on
    // the letter, calls onPrivacyClick.
    Box(
        modifier = Modifier
            .size(16.dp)
            .border(1.dp, secondaryColor, CircleShape)
            .withOptionalClick(onPrivacyClick),
        contentAlignment = Alignment.Center,
    ) {
        nativeAdText("i", 10.sp, FontWeight.Bold, 1, TextAlign.Center, color = secondaryColor)
    }
}

// Stars out of five, then the review count.
private fun stars(value: Int, reviews: Int) = "★".repeat(value.coerceIn(0, 5)) + "☆".repeat(5 - value.coerceIn(0, 5)) + " ($reviews)"

/**
 * The value is clamped before counting stars. A rating of 3 with 120 reviews gives "★★★☆☆ (120)",
 * 7 gives five filled stars and -1 gives none. The medium variant below only raises the size from
 * 11sp to 12sp.
 */
@Composable
internal fun RatingSmall(ratingValue: Int, reviewCount: Int, onClick: (() -> Unit)?) =
    nativeAdText(stars(ratingValue, reviewCount), 11.sp, null, 1, null, Modifier.withOptionalClick(onClick), secondaryColor)

@Composable
internal fun RatingMedium(ratingValue: Int, reviewCount: Int, onClick: (() -> Unit)?) =
    nativeAdText(stars(ratingValue, reviewCount), 12.sp, null, 1, null, Modifier.withOptionalClick(onClick), secondaryColor)
