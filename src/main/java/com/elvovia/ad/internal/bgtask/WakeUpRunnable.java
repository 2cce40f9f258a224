package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

/** The wake-up TaskWorker scheduled for its next due task. */
public final class WakeUpRunnable implements Runnable {
    @NonNull public final TaskWorker worker;

    public WakeUpRunnable(@NonNull TaskWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        TaskWorker.runPendingTasks(worker, true);
    }
}
