package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView

// A view that shows [content] across its width.
internal fun createComposeView(context: Context, content: @Composable (Modifier) -> Unit): View =
    ComposeView(context).apply { setContent { content(Modifier.fillMaxWidth()) } }
