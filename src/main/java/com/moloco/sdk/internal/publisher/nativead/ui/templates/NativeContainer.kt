/*
 * Wraps native ad content in a white column that is as wide as its widest child and may be
 * clickable, with an optional header row drawn above the content. The header appears when a
 * sponsor label is requested or a privacy click handler is given. The content lambda runs after it
 * and receives whether the header was drawn, so it can adjust its own layout.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.privacyIcon
import com.moloco.sdk.internal.publisher.nativead.ui.sponsorLabel
import com.moloco.sdk.internal.publisher.nativead.ui.withOptionalClick

/**
 * Fixed white background for the whole container, whatever the surrounding theme is.
 */
private val backgroundColor = Color.White

@Composable
fun NativeContainer(
    modifier: Modifier = Modifier,
    showSponsorLabel: Boolean,
    onPrivacyClick: (() -> Unit)?,
    onClick: (() -> Unit)?,
    content: @Composable ColumnScope.(showHeaderLabels: Boolean) -> Unit
) {
    // width(IntrinsicSize.Max) sizes the column to its widest child's maximum intrinsic width, so
    // the header row and the content share one width.
    Column(
        modifier = modifier
            .background(backgroundColor)
            .withOptionalClick(onClick)
            .width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row is only shown when it has a sponsor label or a privacy icon to display.
        val showHeader = showSponsorLabel || onPrivacyClick != null
        if (showHeader) {
            Row(
                modifier = Modifier.height(20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (showSponsorLabel) {
                    sponsorLabel(modifier = Modifier.padding(start = 1.dp, top = 1.dp))
                }
                if (onPrivacyClick != null) {
                    // The weighted spacer takes the row's leftover width and pushes the privacy
                    // icon to the far end, whether or not a sponsor label sits at the start.
                    Spacer(Modifier.weight(1f))
                    privacyIcon(onPrivacyClick = onPrivacyClick)
                }
            }
        }
        // Content is always drawn below any header; for example, it receives false when
        // showSponsorLabel is false and onPrivacyClick is null.
        content(showHeader)
    }
}

/**
 * Renders the container with both the sponsor label and the privacy icon shown and empty content,
 * so only the header row appears.
 */
@Composable
private fun NativeContainerPreview() {
    MaterialTheme {
        NativeContainer(
            showSponsorLabel = true,
            onPrivacyClick = {},
            onClick = {},
            content = {},
        )
    }
}
