/*
 * Renders the medium video native template at a fixed 300 by 250 dp with sample content, held as
 * one composable lambda that is built once and cast to a plain composable function type. When the
 * lambda runs, it gets a view visibility tracker from ServiceLocator and builds a VideoModel
 * around an inline AdViewModel. That AdViewModel reports not finished, visible, and a linear
 * player state. The VideoModel is wrapped with text, icon, rating and call-to-action blocks in a
 * NativeVideoData, and the data and tracker are passed to NativeMediumVideo. Every callback in
 * these models has an empty body, so taps and playback events change no state.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.RenderState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueHolder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.UserEventService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The lambda below is created when this object is first accessed and is then reused for every
 * later access.
 */
internal object NativeMediumVideoSingletons {
    // Preview of the medium video template filled with sample content.
    @Suppress("UNCHECKED_CAST")
    val previewContent: @Composable () -> Unit = composableLambdaInstance(
        key = -1377693754,
        tracked = false,
        block = @Composable {
        // The size is fixed, so the template does not adapt to its parent's bounds.
        val mod = Modifier.size(width = 300.dp, height = 250.dp)
        // The tracker is not remembered, so it is fetched again each time the block runs, and this
        // same instance goes to NativeMediumVideo.
        val viewVisibilityTracker = ServiceLocator.VisibilityTracking.viewVisibilityTracker()
        // onClick below is empty, so a tap on the video model does nothing.
        val vm = NativeVideoData.VideoModel(
        vastAdViewModel = object : AdViewModel {
            // Nothing in this file writes to these flows, so isFinished stays false and isVisible
            // stays true.
            override val isFinished: StateFlow<Boolean> = MutableStateFlow(false)

            override val isVisible: StateFlow<Boolean> = MutableStateFlow(true)

            // The player state is Linear with isOptOut false, so the template gets a linear video
            // model to play.
            override val playerStateFlow: StateFlow<AdViewModel.State> = MutableStateFlow(
                AdViewModel.State.Linear(
                    object : LinearViewModel {
                        override val videoUrl = "https://file-examples.com/storage/fee472ce6e64b122ba0c8b3/2017/04/file_example_MP4_640_3MG.mp4"

                        override val isMuted = false

                        // These are typed as MutableStateFlow, so code that receives the model
                        // could write to them; here they start at position 0 and playing.
                        override val positionFlow: MutableStateFlow<ValueHolder<Long>> = MutableStateFlow(ValueHolder(0L))

                        override val isPlayingFlow: MutableStateFlow<Boolean> = MutableStateFlow(true)

                        // A null render state is the starting value of this flow.
                        override val renderStateFlow: MutableStateFlow<RenderState?> = MutableStateFlow(null)
                        // The getter builds a new flow on each read, so two readers never share
                        // one, and each flow holds DEFAULT.
                        override val adVisibilityState: StateFlow<AdVisibilityTracker.VisibilityState>
                            get() = MutableStateFlow<AdVisibilityTracker.VisibilityState>(AdVisibilityTracker.VisibilityState.Preset.DEFAULT)

                        // These are plain constants that never change: the last frame counts as
                        // shown and no resume after pause is reported.
                        override val isLastFrameShown: Boolean = true

                        override val wasResumedDueToPause: Boolean = false

                        // From here to registerButton, every override has an empty body, so mute,
                        // click, progress, error and lifecycle calls from the player are dropped.
                        override fun onMute(isMuted: Boolean) {}

                        override fun onVisibilityChanged(isVisible: Boolean) {}

                        override fun onCompleted() {}

                        override fun onClick(position: UserEventService.UserInteraction.Position) {}

                        override fun onSkip() {}

                        override fun onClose() {}

                        override fun onError(error: RendererError) {}

                        override fun onProgress(progress: PlaybackProgress) {}

                        override fun onReplay() {}

                        override fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type) {}

                        override fun onPlay() {}

                        override fun onPause() {}

                        override fun destroy() {}

                        override fun registerButton(button: UserEventService.UserInteraction.Button) {}

                    },
                    isOptOut = false
                )
            )

            // Like the linear model's getter, this returns a new DEFAULT flow on every access.
            override val adVisibilityState: StateFlow<AdVisibilityTracker.VisibilityState>
                get() = MutableStateFlow<AdVisibilityTracker.VisibilityState>(AdVisibilityTracker.VisibilityState.Preset.DEFAULT)

            // The outer button and navigation callbacks are also empty.
            override fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type) {}

            override fun onSkip() {}

            override fun onReplay() {}

            override fun onClose() {}

            override fun registerButton(button: UserEventService.UserInteraction.Button) {}
        },
        onClick = {}
    )
        // Every click handler in this data, including onSecondaryClick and onAdClick, is empty.
        val med = NativeVideoData(
            video = vm,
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

        // The same modifier, data and tracker built above are passed straight into the template.
        NativeMediumVideo(
            modifier = mod,
            data = med,
            viewVisibilityTracker = viewVisibilityTracker
        )
        }
    ) as @Composable () -> Unit
}
