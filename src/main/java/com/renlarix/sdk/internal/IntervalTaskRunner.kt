package com.renlarix.sdk.internal

import android.content.Context
import android.os.Handler
import com.renlarix.sdk.AppLifecycleHelper

// Runs task intervalMillis after start (again and again when repeating). Unless it may run in the
// background, a run that falls while the app is in the background waits another interval.
class IntervalTaskRunner(
    context: Context,
    private val intervalMillis: Long,
    private val repeating: Boolean,
    private val task: () -> Unit
) {
    private val handler = Handler(context.mainLooper)
    private var runInBackground = true
    private var scheduled = false

    private val run = Runnable {
        scheduled = false
        if (!runInBackground && !AppLifecycleHelper.isInForeground) {
            start()
            return@Runnable
        }
        if (repeating) start()
        task()
    }

    fun setRunInBackground(runInBackground: Boolean) {
        this.runInBackground = runInBackground
    }

    fun start() {
        if (scheduled) return
        scheduled = true
        handler.postDelayed(run, intervalMillis)
    }

    fun reset() {
        scheduled = false
        handler.removeCallbacks(run)
    }
}
