/*
 * Must be called from composable code, since it reads MaterialTheme from the current composition.
 */
package com.moloco.sdk.internal

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ThemeColorProvider {
    // The host theme's primary colour.
    @Composable
    fun primaryColor(): Color = MaterialTheme.colors.primary
}
