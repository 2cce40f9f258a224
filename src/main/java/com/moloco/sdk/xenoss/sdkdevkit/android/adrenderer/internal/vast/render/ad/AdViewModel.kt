/*
 * Gives a video ad view its state. VastAd.start calls play, which wraps the parsed VastLinear in
 * the inner Linear model, publishes it in playerStateFlow and moves vastState from Loading to
 * NotCompleted. The player's callbacks reach Linear, which fires trackers through getUrlProvider
 * and uses its fired set to send one-shot events once. Skip, close and natural completion all end
 * in finish, which stops playback, sets isFinished and marks vastState Completed.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RendererError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.AdVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.RenderState
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueHolder
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.UserEventService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// What a video ad view shows: nothing until the ad has a creative to play (null state), then its linear video.
interface AdViewModel {
    val isFinished: StateFlow<Boolean>
    val isVisible: StateFlow<Boolean>
    val playerStateFlow: StateFlow<State?>
    val adVisibilityState: StateFlow<AdVisibilityTracker.VisibilityState>

    fun registerButton(button: UserEventService.UserInteraction.Button)

    fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type)

    fun onSkip()

    fun onReplay()

    fun onClose()

    sealed class State {
        class Linear(val viewModel: LinearViewModel, val isOptOut: Boolean) : State()
    }
}

// Where the player finds a media file.
fun interface AssetPathProvider {
    fun path(url: String): String
}

// Fires a tracking URL.
fun interface GetUrlProvider {
    fun get(url: String)
}

fun interface PostUrlProvider {
    fun post(url: String, body: String)
}

// Plays a VAST linear creative and fires its trackers: impressions and "start" once it plays, quartiles by progress.
class VastAdViewModel(
    private val assetPathProvider: AssetPathProvider,
    private val getUrlProvider: GetUrlProvider,
    postUrlProvider: PostUrlProvider?,
    private val mute: Boolean = false,
) : AdViewModel {
    /**
     * Read through VastAd.state. It starts as Loading, play sets NotCompleted, finish sets
     * Completed and a player error sets Error.
     */
    internal val vastState = MutableStateFlow<VastAdState>(VastAdState.Loading)
    override val isFinished = MutableStateFlow(false)
    override val isVisible = MutableStateFlow(false)
    /**
     * Stays null until play. The view draws a video only once this holds a Linear state.
     */
    override val playerStateFlow = MutableStateFlow<AdViewModel.State?>(null)
    override val adVisibilityState: StateFlow<AdVisibilityTracker.VisibilityState> = MutableStateFlow(AdVisibilityTracker.VisibilityState.Preset.DEFAULT)

    /**
     * Each call builds a fresh Linear with an empty fired set, so a second play would send
     * impressions and start again.
     */
    internal fun play(linear: VastLinear) {
        playerStateFlow.value = AdViewModel.State.Linear(Linear(linear), isOptOut = false)
        vastState.value = VastAdState.NotCompleted
    }

    // The video views here draw no buttons of their own, so none are registered.
    override fun registerButton(button: UserEventService.UserInteraction.Button) {}

    override fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type) {}

    override fun onSkip() = finish("skip")

    override fun onClose() = finish("close")

    /**
     * Rewinds the model to 0 and resumes playing. vastState stays Completed, and events already in
     * fired, such as start or complete, are not sent again.
     */
    override fun onReplay() {
        isFinished.value = false
        linear()?.apply {
            positionFlow.value = ValueHolder(0L)
            isPlayingFlow.value = true
        }
    }

    internal fun destroy() {
        linear()?.destroy()
    }

    /**
     * Null before play, or when the state holds a linear model of another class.
     */
    private fun linear() = (playerStateFlow.value as? AdViewModel.State.Linear)?.viewModel as? Linear

    /**
     * A null event comes from natural completion, which has already sent "complete". Skip and
     * close use track, not trackOnce, so they send their trackers on every call.
     */
    private fun finish(event: String?) {
        linear()?.let { linear -> event?.let(linear::track); linear.isPlayingFlow.value = false }
        isFinished.value = true
        vastState.value = VastAdState.Completed
    }

    private inner class Linear(private val vast: VastLinear) : LinearViewModel {
        /**
         * Names already sent. "impression" shares this set with the VAST event names.
         */
        private val fired = mutableSetOf<String>()
        /**
         * Marks a pause caused by leaving the screen, so that coming back resumes only that kind
         * of pause and never a user's pause.
         */
        private var pausedByVisibility = false
        override val videoUrl = assetPathProvider.path(vast.mediaUrl)
        override val isMuted = mute
        override val positionFlow = MutableStateFlow(ValueHolder(0L))
        override val isPlayingFlow = MutableStateFlow(true)
        override val renderStateFlow = MutableStateFlow<RenderState?>(null)
        override val adVisibilityState get() = this@VastAdViewModel.adVisibilityState
        override val isLastFrameShown get() = isFinished.value
        override var wasResumedDueToPause = false

        /**
         * Sends every URL listed for the event each time it is called. An event the document lacks
         * sends nothing.
         */
        fun track(event: String) = vast.events[event].orEmpty().forEach(getUrlProvider::get)

        private fun trackOnce(event: String) {
            if (fired.add(event)) track(event)
        }

        override fun onMute(isMuted: Boolean) = track(if (isMuted) "mute" else "unmute")

        /**
         * Example: while the video plays it leaves the screen, so it pauses and the flag is set.
         * When it returns it resumes and wasResumedDueToPause becomes true, which nothing here
         * resets. If the video was already paused when it left, it stays paused on return.
         */
        override fun onVisibilityChanged(isVisible: Boolean) {
            this@VastAdViewModel.isVisible.value = isVisible
            if (!isVisible && isPlayingFlow.value) {
                pausedByVisibility = true
                isPlayingFlow.value = false
            } else if (isVisible && pausedByVisibility) {
                pausedByVisibility = false
                wasResumedDueToPause = true
                isPlayingFlow.value = true
            }
        }

        /**
         * The view calls this when the player is prepared. Impressions and start are sent only for
         * the first play of this Linear.
         */
        override fun onPlay() {
            isPlayingFlow.value = true
            renderStateFlow.value = RenderState.PLAYING
            if (fired.add("impression")) vast.impressions.forEach(getUrlProvider::get)
            trackOnce("start")
        }

        override fun onPause() {
            isPlayingFlow.value = false
            renderStateFlow.value = RenderState.PAUSED
            track("pause")
        }

        /**
         * Quartiles come from integer division. With a duration of 100000, a position of 30000
         * gives part 1 (firstQuartile), and 50000 gives part 2, which also sends firstQuartile if
         * it was missed. A duration of 0 or less skips the division but still publishes the
         * position.
         */
        override fun onProgress(progress: PlaybackProgress) {
            positionFlow.value = ValueHolder(progress.position)
            if (progress.duration <= 0) return
            val part = progress.position * 4 / progress.duration
            if (part >= 1) trackOnce("firstQuartile")
            if (part >= 2) trackOnce("midpoint")
            if (part >= 3) trackOnce("thirdQuartile")
        }

        /**
         * Passes null to finish so that no skip or close tracker is sent on a natural end.
         */
        override fun onCompleted() {
            renderStateFlow.value = RenderState.COMPLETED
            trackOnce("complete")
            finish(null)
        }

        override fun onClick(position: UserEventService.UserInteraction.Position) = vast.clickTrackers.forEach(getUrlProvider::get)

        /**
         * Error trackers are sent on every call. isFinished stays false, so the view does not
         * treat an error as a finished ad.
         */
        override fun onError(error: RendererError) {
            vast.errors.forEach(getUrlProvider::get)
            isPlayingFlow.value = false
            vastState.value = VastAdState.Error(error)
        }

        /**
         * The player and the outer model share one path for skip, close, replay and button calls.
         */
        override fun onSkip() = this@VastAdViewModel.onSkip()

        override fun onClose() = this@VastAdViewModel.onClose()

        override fun onReplay() = this@VastAdViewModel.onReplay()

        override fun registerButton(button: UserEventService.UserInteraction.Button) = this@VastAdViewModel.registerButton(button)

        override fun unregisterButton(buttonType: UserEventService.UserInteraction.Button.Type) = this@VastAdViewModel.unregisterButton(buttonType)

        /**
         * Only stops playback. The trackers sent and the flows keep their values.
         */
        override fun destroy() {
            isPlayingFlow.value = false
        }
    }
}
