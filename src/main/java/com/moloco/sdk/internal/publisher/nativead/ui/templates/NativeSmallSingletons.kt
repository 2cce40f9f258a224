package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object NativeSmallSingletons {
    // Preview of the small template filled with sample content.
    @Suppress("UNCHECKED_CAST")
    val previewContent: @Composable () -> Unit = composableLambdaInstance(
        key = -680307132,
        tracked = false,
        block = @Composable {
        val mod = Modifier.size(width = 320.dp, height = 100.dp)

        NativeSmall(
            modifier = mod,
            content = NativeAd(
                title = NativeAd.TextBlock(
                    value = "Bubble Pop! Puzzle Game Legend", onRenderSuccess = {}
                ),
                description = NativeAd.TextBlock(
                    value = "Example Games", onRenderSuccess = {}
                ),
                icon = NativeAd.Icon(
                    url = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s", onRenderSuccess = {}
                ),
                rating = NativeAd.Rating(
                    starRating = 4.0f, starLevel = 5, onRenderSuccess = {}
                ),
                cta = NativeAd.CallToAction(
                    value = "Download Now", onRenderSuccess = {}
                ),
                onDisclosureClick = {},
                onceVisibleAdRenderEvent = {}
            )
        )
        }
    ) as @Composable () -> Unit
}
