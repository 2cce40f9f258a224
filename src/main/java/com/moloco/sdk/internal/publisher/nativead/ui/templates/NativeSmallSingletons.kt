/*
 * Renders the small native template at 320 by 100 dp with one sample ad, held as a composable
 * lambda that is built once and cast to a plain composable function type. Its NativeAd2 carries a
 * title, a description, an icon URI, a 4.0 rating from 5 reviews, and call-to-action text. Every
 * click handler is empty. Unlike the medium video preview, it uses no visibility tracker or video
 * model.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda is created when this object is first accessed and is then reused.
 */
internal object NativeSmallSingletons {
    // Preview of the small template filled with sample content.
    @Suppress("UNCHECKED_CAST")
    val previewContent: @Composable () -> Unit = composableLambdaInstance(
        key = -680307132,
        tracked = false,
        block = @Composable {
        val mod = Modifier.size(width = 320.dp, height = 100.dp)

        // NativeAd2 is built inline, so a new instance is made each time the block runs.
        NativeSmall(
            modifier = mod,
            data = NativeAd2(
                title = NativeAd2.TextBlock(
                    text = "Bubble Pop! Puzzle Game Legend", onClick = {}
                ),
                description = NativeAd2.TextBlock(
                    text = "Example Games", onClick = {}
                ),
                icon = NativeAd2.Icon(
                    uri = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s", onClick = {}
                ),
                rating = NativeAd2.Rating(
                    ratingValue = 4.0f, reviewCount = 5, onClick = {}
                ),
                cta = NativeAd2.CallToAction(
                    text = "Download Now", onClick = {}
                ),
                onSecondaryClick = {},
                onAdClick = {}
            )
        )
        }
    ) as @Composable () -> Unit
}
