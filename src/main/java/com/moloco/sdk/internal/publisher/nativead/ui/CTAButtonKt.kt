/*
 * Draws a call-to-action button in two preset variants that differ only in size, corner shape and
 * font size. CTAMedium fills the available width at 33dp high with square corners and 12sp text.
 * CTASmall is fixed at 94 by 30dp with 3dp rounded corners and 10sp text. Both pass these values
 * to the private CTA, which adds the theme's primary background, white content, 10dp horizontal
 * padding and a single line of semibold label text. CTAPreview stacks both variants for the design
 * preview.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.moloco.sdk.internal.ThemeColorProvider

private val cornerShape = RoundedCornerShape(3.dp)
private val smallFontSize = 10.sp
private val rectangleShape = RectangleShape
private val largeFontSize = 12.sp
private val buttonPadding = PaddingValues(horizontal = 10.dp)

/**
 * Call to action (CTA)
 */
@Composable
internal fun CTAMedium(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit
) {
    // The caller's modifier comes first in the chain, and the full width and 33dp height are
    // appended after it.
    CTA(
        modifier = modifier
            .fillMaxWidth()
            .height(33.dp),
        shape = rectangleShape,
        fontSize = largeFontSize,
        text = text,
        onClick = onClick
    )
}

@Composable
internal fun CTASmall(
    modifier: Modifier = Modifier,
    text: String,
    onClick: () -> Unit,
) {
    // This variant has a fixed footprint, so a long label must fit within 94dp minus 20dp of
    // horizontal padding.
    CTA(
        modifier = modifier
            .size(94.dp, 30.dp),
        shape = cornerShape,
        fontSize = smallFontSize,
        text = text,
        onClick = onClick
    )
}

@Composable
private fun CTA(
    modifier: Modifier = Modifier,
    shape: Shape,
    fontSize: TextUnit,
    text: String,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = ButtonDefaults.textButtonColors(
            backgroundColor = ThemeColorProvider.primaryColor(),
            contentColor = Color.White
        ),
        contentPadding = buttonPadding
    ) {
        // The label is limited to one line so it cannot push past the button's fixed height. A
        // null textAlign means no explicit alignment is passed.
        nativeAdText(
            text = text,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            textAlign = null
        )
    }
}

@Preview
@Composable
fun CTAPreview() {
    MaterialTheme {
        Column {
            CTAMedium(text = "Click me", onClick = {})
            // The 12dp spacer keeps the two preview buttons visually apart.
            Spacer(modifier = Modifier.size(12.dp))
            CTASmall(text = "Click me", onClick = {})
        }
    }
}
