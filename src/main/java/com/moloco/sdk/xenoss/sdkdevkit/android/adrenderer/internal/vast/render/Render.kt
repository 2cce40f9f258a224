package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

interface AdVisibilityTracker {
    sealed interface VisibilityState {
        enum class Preset : VisibilityState { DEFAULT }
    }
}

// Position and duration of a playing video, in milliseconds.
class PlaybackProgress(val position: Long, val duration: Long)

enum class RenderState { PLAYING, PAUSED, COMPLETED }

// Wraps a value so that a state flow emits it even when it equals the last one.
class ValueHolder<T>(val value: T)
