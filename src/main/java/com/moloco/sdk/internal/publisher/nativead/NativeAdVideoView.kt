/*
 * Hosts a Compose tree inside a FrameLayout. The VAST video player from the ad's view model fills
 * the view, with its close, sound, skip, CTA and progress controls all turned off. The composition
 * follows the view model's player state, and a play/pause control appears only while that state is
 * linear. Clicks on the video go to the given onClick, and release() disposes the composition and
 * empties the view.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.internal.publisher.nativead.ui.NativeVideoPlaybackControlSingletons
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastVideoAdView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastVideoCallbacks

// The media view of a mediation native ad's video: the VAST video with a play/pause button.
@SuppressLint("ViewConstructor")
internal class NativeAdVideoView(
    context: Context,
    vastAd: VastAd,
    viewVisibilityTracker: ViewVisibilityTracker,
    onClick: () -> Unit,
) : FrameLayout(context) {
    private val composeView = ComposeView(context).apply {
        setContent {
            // Recomposes whenever the player state changes, so the control below appears or
            // disappears with it.
            val state by vastAd.viewModel.playerStateFlow.collectAsState()
            // Null for any state other than Linear, which hides the playback control.
            val linear = (state as? AdViewModel.State.Linear)?.viewModel
            Box(Modifier.fillMaxSize()) {
                VastVideoAdView(
                    viewModel = vastAd.viewModel,
                    modifier = Modifier.fillMaxSize(),
                    backgroundColor = Color.Black,
                    closeButton = null,
                    soundButton = null,
                    skipButton = null,
                    ctaButton = null,
                    callbacks = VastVideoCallbacks(onAdClicked = onClick, onPrivacyClick = null, onCtaClick = null),
                    progressBar = null,
                    viewVisibilityTracker = viewVisibilityTracker,
                )
                if (linear != null) {
                    // The control's icon follows the player's isPlaying flow.
                    val isPlaying by linear.isPlayingFlow.collectAsState()
                    // Composed after the video inside the Box, so it is drawn on top of it. A tap
                    // pauses a playing video and plays a paused one.
                    NativeVideoPlaybackControlSingletons.playbackControl(this, isPlaying) {
                        if (isPlaying) linear.onPause() else linear.onPlay()
                    }
                }
            }
        }
    }.also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }

    fun release() {
        composeView.disposeComposition()
        removeAllViews()
    }
}
