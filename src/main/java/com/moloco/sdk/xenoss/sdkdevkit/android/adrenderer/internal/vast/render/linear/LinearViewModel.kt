/*
 * Links a video view to its ad model. The view reads videoUrl, isMuted and isPlayingFlow to set up
 * and drive its player, then calls the on* methods as the player prepares, moves on, finishes,
 * fails or changes visibility. The button and navigation calls pass the user's actions up to the
 * owning ad model.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.RenderState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueHolder
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.UserEventService
import kotlinx.coroutines.flow.StateFlow

// The state of a VAST linear creative's video and what its player reports back.
interface LinearViewModel {
    val videoUrl: String
    val isMuted: Boolean
    val positionFlow: StateFlow<ValueHolder<Long>>
    /**
     * The view starts its player when this is true and pauses it when false.
     */
    val isPlayingFlow: StateFlow<Boolean>
    val renderStateFlow: StateFlow<RenderState?>
    val adVisibilityState: StateFlow<AdVisibilityTracker.VisibilityState>
    val isLastFrameShown: Boolean
    val wasResumedDueToPause: Boolean

    fun onMute(isMuted: Boolean)

    /**
     * VastVideoAdView passes whether at least half of the video view is on screen.
     */
    fun onVisibilityChanged(isVisible: Boolean)

    fun onCompleted()

    fun onClick(position: UserEventService.UserInteraction.Position)

    fun onSkip()

    fun onClose()

    fun onError(error: RendererError)

    fun onProgress(progress: PlaybackProgress)

    fun onReplay()

    fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type)

    fun onPlay()

    fun onPause()

    fun destroy()

    fun registerButton(button: UserEventService.UserInteraction.Button)
}
