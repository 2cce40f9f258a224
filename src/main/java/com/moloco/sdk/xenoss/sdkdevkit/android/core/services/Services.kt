package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

// Builds the SDK's own user events; the renderers are handed it.
interface CustomUserEventBuilderService

interface UserEventService {
    sealed class UserInteraction {
        class Position(val x: Float, val y: Float) : UserInteraction()

        class Button(val type: Type) : UserInteraction() {
            enum class Type { CLOSE, SKIP, MUTE, CTA }
        }
    }
}
