package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

/** A task in the queue: when it runs next and how often it has been retried. */
public final class ScheduledTask {
    @NonNull public final BackgroundTask task;
    public long nextRunTime;
    public int retryCount;

    public ScheduledTask(@NonNull BackgroundTask task, long nextRunTime) {
        this.task = task;
        this.nextRunTime = nextRunTime;
    }
}
