/*
 * Puts a task into the worker's queue, due now, and wakes the worker so the task runs without
 * waiting for a scheduled wake-up.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

/** Queues background tasks to run now on the worker's thread. */
public final class TaskRunner {
    @NonNull public final TaskWorker worker;

    public TaskRunner(@NonNull TaskWorker worker) {
        this.worker = worker;
    }

    public void enqueue(@NonNull BackgroundTask task) {
        synchronized (worker.taskQueue.lock) {
            // The due time is the worker clock's current time, so pollDueTask finds the task due
            // on the next run.
            worker.taskQueue.tasks.add(new ScheduledTask(task, worker.clock.currentTimeMillis()));
        }
        // The posted run picks the due task of lowest priority, which may not be the task just
        // added.
        worker.handler.post(() -> TaskWorker.runPendingTasks(worker, false));
    }
}
