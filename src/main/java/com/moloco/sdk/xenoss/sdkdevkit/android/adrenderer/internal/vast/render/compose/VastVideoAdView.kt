/*
 * Draws a VAST ad's player. VastVideoAdView collects the model's player state and, once it is
 * Linear, puts LinearVideo under the overlay slots. LinearVideo hosts an Android VideoView and
 * wires its prepared, completion and error listeners to the LinearViewModel. It starts or pauses
 * the player from isPlayingFlow, reports visibility through ViewVisibilityTracker and polls the
 * player's progress.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.UserEventService
import kotlinx.coroutines.delay

class VastVideoCallbacks(
    val onAdClicked: (() -> Unit)?,
    val onPrivacyClick: (() -> Unit)?,
    val onCtaClick: (() -> Unit)?,
)

/**
 * A VAST ad's video, with the optional buttons and progress bar drawn over it.
 */
@Composable
fun VastVideoAdView(
    viewModel: AdViewModel,
    modifier: Modifier,
    backgroundColor: Color,
    closeButton: (@Composable BoxScope.() -> Unit)?,
    soundButton: (@Composable BoxScope.() -> Unit)?,
    skipButton: (@Composable BoxScope.() -> Unit)?,
    ctaButton: (@Composable BoxScope.() -> Unit)?,
    callbacks: VastVideoCallbacks,
    progressBar: (@Composable BoxScope.() -> Unit)?,
    viewVisibilityTracker: ViewVisibilityTracker,
) {
    val state by viewModel.playerStateFlow.collectAsState()
    val linear = (state as? AdViewModel.State.Linear)?.viewModel
    /**
     * The whole area is clickable only when onAdClicked is given. Otherwise taps reach neither the
     * click trackers nor the callback.
     */
    Box(
        modifier = modifier
            .background(backgroundColor)
            .clickable(enabled = callbacks.onAdClicked != null) {
                // Reports a fixed position of (0, 0) rather than the touch point, and sends the
                // click trackers before the caller's callback.
                linear?.onClick(UserEventService.UserInteraction.Position(0f, 0f))
                callbacks.onAdClicked?.invoke()
            }
    ) {
        linear?.let { LinearVideo(it, viewVisibilityTracker) }
        // Later children of a Box draw on top, so the progress bar sits lowest and the CTA button
        // highest. Slots that are null are skipped.
        listOfNotNull(progressBar, closeButton, soundButton, skipButton, ctaButton).forEach { it() }
    }
}

// The video plays while the model says so and pauses when it is off screen; progress is reported four times a second.
@Composable
private fun LinearVideo(linear: LinearViewModel, viewVisibilityTracker: ViewVisibilityTracker) {
    val isPlaying by linear.isPlayingFlow.collectAsState()
    // The view is kept in Compose state, so the factory's assignment recomposes and the effects
    // below start only once the VideoView exists.
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            VideoView(context).apply {
                setVideoPath(linear.videoUrl)
                // Mutes by setting the volume to zero before onPlay marks the model PLAYING and
                // sends the impression and start trackers.
                setOnPreparedListener { player ->
                    if (linear.isMuted) player.setVolume(0f, 0f)
                    linear.onPlay()
                }
                setOnCompletionListener { linear.onCompleted() }
                setOnErrorListener { _, _, _ ->
                    linear.onError(RendererError.VIDEO_PLAYBACK_ERROR)
                    // Returning true marks the error as handled, so VideoView does not go on to
                    // call the completion listener and report a normal end.
                    true
                }
                videoView = this
            }
        },
        update = { if (isPlaying) it.start() else it.pause() },
    )
    videoView?.let { view ->
        DisposableEffect(view) {
            // The returned function removes the tracker's listeners when the view leaves
            // composition.
            val stop = viewVisibilityTracker.track(view, linear::onVisibilityChanged)
            onDispose { stop() }
        }
        LaunchedEffect(view) {
            // Cancelled along with the composition. Nothing is reported before the player is
            // prepared or while it is paused, so quartile trackers wait for real playback.
            while (true) {
                if (view.isPlaying) linear.onProgress(PlaybackProgress(view.currentPosition.toLong(), view.duration.toLong()))
                delay(250)
            }
        }
    }
}
