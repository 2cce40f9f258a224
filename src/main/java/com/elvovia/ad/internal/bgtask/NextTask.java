package com.elvovia.ad.internal.bgtask;

import androidx.annotation.Nullable;

/** What TaskWorker does next: run a due task, or wait until waitTime. */
public final class NextTask {
    @Nullable public final ScheduledTask task;
    public final long waitTime;

    public NextTask(@Nullable ScheduledTask task, long waitTime) {
        this.task = task;
        this.waitTime = waitTime;
    }
}
