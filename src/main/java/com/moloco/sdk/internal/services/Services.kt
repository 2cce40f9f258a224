package com.moloco.sdk.internal.services

import android.content.Context
import android.media.AudioManager

// The app's foreground/background tracking the ad views are handed.
interface AppLifecycleTrackerService

internal class AudioService(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Sound plays when the ringer is on and the media volume is up.
    fun isAudioEnabled(): Boolean =
        audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
}
