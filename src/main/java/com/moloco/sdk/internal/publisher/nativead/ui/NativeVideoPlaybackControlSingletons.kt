/*
 * Holds one stored composable lambda for a native video ad's play/pause control. It is an
 * extension on BoxScope so that it can align itself to the bottom center of whatever Box hosts it.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.moloco.sdk.R
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ControlButton

internal object NativeVideoPlaybackControlSingletons {
    // Play/pause button at the bottom center, cross-fading between the two icons.
    @JvmField
    val playbackControl: @Composable BoxScope.(isPlaying: Boolean, onPlayPauseClick: () -> Unit) -> Unit =
        { isPlaying, onPlayPauseClick ->
            Crossfade(
                targetState = isPlaying,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(4.dp)
            ) { target: Boolean ->
                ControlButton(
                    resource = painterResource(
                        if (target) R.drawable.moloco_twotone_pause_24 else R.drawable.moloco_twotone_play_arrow_24
                    ),
                    onClick = onPlayPauseClick,
                    contentDescription = "play/pause",
                    tint = Color.White
                )
            }
        }
}
