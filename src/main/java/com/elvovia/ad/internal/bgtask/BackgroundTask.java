package com.elvovia.ad.internal.bgtask;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.internal.AdFetchCoordinator;

/** A task TaskWorker runs on its thread; a task that returns false is retried. */
public abstract class BackgroundTask {
    /** Of the tasks due, the lowest runs first. */
    public final int priority;
    /** The coordinator whose fetch flag is cleared when this task ends, if any. */
    @Nullable public AdFetchCoordinator coordinator;

    protected BackgroundTask(int priority) {
        this.priority = priority;
    }

    /** Returns whether the task is done. */
    @WorkerThread
    public abstract boolean execute() throws Exception;
}
