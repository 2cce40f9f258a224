/*
 * Renders a remote ad icon at two fixed sizes. The internal small (64dp) and medium (42dp) entry
 * points each add a size to the caller's modifier and pick a corner shape, then delegate to one
 * private composable. That composable loads the image asynchronously with Coil, clips it to the
 * shape and applies the optional click handler.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Corner radii are paired by name, not by pixel size: the 64dp small icon uses 7dp corners and the
 * 42dp medium icon uses 5dp.
 */
private val smallIconShape = RoundedCornerShape(7.dp)
private val mediumIconShape = RoundedCornerShape(5.dp)

@Composable
private fun IconImage(
    modifier: Modifier = Modifier,
    imageUri: String,
    shape: RoundedCornerShape,
    onClick: (() -> Unit)?
) {
    // Crop scales the image to fill the clipped square, cutting off overflow instead of
    // letterboxing a non-square source.
    AsyncImage(
        modifier = modifier
            .clip(shape)
            .withOptionalClick(onClick),
        model = imageUri,
        contentDescription = "ad icon",
        contentScale = ContentScale.Crop
    )
}

@Composable
internal fun IconImageSmall(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?
) {
    IconImage(
        modifier = modifier.size(64.dp),
        imageUri = imageUri,
        shape = smallIconShape,
        onClick = onClick
    )
}

@Composable
internal fun IconImageMedium(
    modifier: Modifier = Modifier,
    imageUri: String,
    onClick: (() -> Unit)?
) {
    IconImage(
        modifier = modifier.size(42.dp),
        imageUri = imageUri,
        shape = mediumIconShape,
        onClick = onClick
    )
}

@Composable
private fun IconImagePreview() {
    MaterialTheme {
        IconImage(
            modifier = Modifier.size(42.dp),
            imageUri = "",
            shape = mediumIconShape,
            onClick = {}
        )
    }
}
