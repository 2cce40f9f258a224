/*
 * Builds the medium native template with a main image as its body. NativeMedium supplies the
 * surrounding layout, and the trailing lambda adds an image that is loaded asynchronously from
 * data.mainImage.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.moloco.sdk.internal.publisher.nativead.ui.withOptionalClick

/**
 * Medium native ad UI template.
 */
@Composable
internal fun NativeMediumImage(modifier: Modifier = Modifier, data: NativeMediumData) {
    // weight(1f) below gives the image the space in the parent layout that is left after its
    // fixed-size siblings.
    NativeMedium(modifier, data) {
        with(data.mainImage) {
            // ContentScale.Fit scales the whole image to fit its bounds and keeps its aspect
            // ratio, so it is never cropped.
            AsyncImage(
                model = uri,
                contentDescription = "main image",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(horizontal = horizontalPadding, vertical = 11.dp)
                    .weight(1f)
                    .fillMaxWidth()
                    .withOptionalClick(onClick),
            )
        }
    }
}

/**
 * Preview that renders the template with the sample medium-image data.
 */
@Composable
private fun NativeMediumImagePreview() {
    MaterialTheme {
        NativeMediumImage(
            data = NativeImagePreviewData.nativeMediumImageData(),
        )
    }
}
