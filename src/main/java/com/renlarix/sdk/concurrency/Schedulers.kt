/*
 * Runs actions on the main thread through a shared handler, or on a pool of background threads.
 */
package com.renlarix.sdk.concurrency

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

enum class Schedulers {
    MAIN,
    BACKGROUND
}

val globalHandler = Handler(Looper.getMainLooper())

/**
 * Daemon threads do not keep the process alive.
 */
private val backgroundExecutor = Executors.newCachedThreadPool { Thread(it, "RenlaRix").apply { isDaemon = true } }

fun runOnScheduler(scheduler: Schedulers, action: () -> Unit) {
    when (scheduler) {
        Schedulers.MAIN -> globalHandler.post(action)
        Schedulers.BACKGROUND -> backgroundExecutor.execute(action)
    }
}
