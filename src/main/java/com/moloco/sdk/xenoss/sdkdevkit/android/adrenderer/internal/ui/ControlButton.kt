/*
 * Draws a Material text button whose content is the tinted icon followed by a label.
 * contentDescription is both the text read to accessibility services and the visible label, so
 * changing it changes both.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

// An icon button over a video, with its word beside the icon.
@Composable
fun ControlButton(
    resource: Painter,
    onClick: () -> Unit,
    contentDescription: String,
    tint: Color,
) {
    TextButton(onClick = onClick) {
        Icon(painter = resource, contentDescription = contentDescription, tint = tint)
        Text(text = contentDescription, color = tint)
    }
}
