/*
 * Supplies a preview-only composable that draws the privacy icon on a white background.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal object PreviewContent {
    @JvmField
    val privacyPreview: @Composable () -> Unit = {
        Box(modifier = Modifier.background(Color.White)) {
            // The empty click handler keeps the preview inert.
            privacyIcon(onPrivacyClick = {})
        }
    }
}
