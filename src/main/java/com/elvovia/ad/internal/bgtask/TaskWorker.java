/*
 * Runs queued background tasks on a dedicated handler thread and schedules a wake-up for when the
 * next task comes due. runPendingTasks repeatedly takes a due task from the shared TaskQueue under
 * its lock and executes it outside the lock. On a plain false result it re-queues the task with a
 * growing delay; a success, a failure past the retry limit, or an exception instead clears the
 * task's coordinator isFetching flag. When tasks remain but none is due, it posts one delayed
 * wake-up, and nextWakeTime prevents duplicate posts.
 */
package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.AdFetchCoordinator;
import com.elvovia.ad.internal.util.Clock;

public final class TaskWorker {

    public final @NonNull FiveAdParams adParams;
    public final @NonNull TaskQueue taskQueue;
    public final @NonNull Clock clock;

    public final @NonNull HandlerThread handlerThread;
    public @NonNull Handler handler;
    public @Nullable Long nextWakeTime;

    public TaskWorker(
            final int workerId,
            final @NonNull TaskQueue taskQueue,
            final @NonNull Clock clock,
            final @NonNull FiveAdParams adParams) {
        String prefix = TaskWorker.class.getName();
        String threadName = prefix + ":" + workerId;
        this.taskQueue = taskQueue;
        this.clock = clock;
        this.adParams = adParams;
        // Each worker owns its own thread, named from the class name and workerId, and the handler
        // posts wake-ups onto that thread's looper.
        this.handlerThread = new HandlerThread(threadName);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.nextWakeTime = null;
    }

    public static void runPendingTasks(final @NonNull TaskWorker worker, final boolean wakeUp) {
        if (wakeUp) {
            // Passing wakeUp as true clears the recorded time, so the check at the end posts a new
            // wake-up instead of assuming one is still pending.
            worker.nextWakeTime = null;
        }
        long currentTime;
        NextTask nextState;
        while (true) {
            currentTime = System.currentTimeMillis();
            TaskQueue queue = worker.taskQueue;
            synchronized (queue.lock) {
                if (queue.tasks.isEmpty()) {
                    nextState = null;
                } else {
                    ScheduledTask dueTask = queue.pollDueTask(currentTime);
                    if (dueTask != null) {
                        nextState = new NextTask(dueTask, 0L);
                    } else {
                        // Nothing is due yet: report the earliest scheduled run time.
                        long earliest = queue.tasks.get(0).nextRunTime;
                        for (ScheduledTask pending : queue.tasks) {
                            earliest = Math.min(earliest, pending.nextRunTime);
                        }
                        nextState = new NextTask(null, earliest);
                    }
                }
            }
            // An empty queue ends the run without posting any wake-up.
            if (nextState == null) {
                return;
            }
            if (nextState.task == null) {
                break;
            }

            // 1: succeeded, 2: to be retried, 3: failed
            int taskOutcome;
            try {
                boolean result = nextState.task.task.execute();
                if (result) {
                    AdFetchCoordinator coordinator = nextState.task.task.coordinator;
                    if (coordinator != null) {
                        synchronized (coordinator.lock) {
                            coordinator.isFetching = false;
                        }
                    }

                    taskOutcome = 1;
                } else if (nextState.task.retryCount < 3) {
                    taskOutcome = 2;
                } else {
                    AdFetchCoordinator coordinator = nextState.task.task.coordinator;
                    if (coordinator != null) {
                        synchronized (coordinator.lock) {
                            coordinator.isFetching = false;
                        }
                    }

                    taskOutcome = 3;
                }
            } catch (final Exception e) {
                ErrorReporter.report(e);
                AdFetchCoordinator coordinator = nextState.task.task.coordinator;
                if (coordinator != null) {
                    synchronized (coordinator.lock) {
                        coordinator.isFetching = false;
                    }
                }

                taskOutcome = 3;
            }

            if (taskOutcome == 2) {
                // Exponential backoff starting at one minute.
                int retryCount = nextState.task.retryCount;
                // The delay doubles with each retry: 60 s, 120 s, then 240 s after the first,
                // second and third failures; the task then goes back into the queue under the
                // queue's lock.
                nextState.task.nextRunTime = currentTime + (60000L << retryCount);
                nextState.task.retryCount = retryCount + 1;
                synchronized (worker.taskQueue.lock) {
                    worker.taskQueue.tasks.add(nextState.task);
                }
            }
        }

        // No task is due yet; wake up at the earliest scheduled run time.
        long waitTime = nextState.waitTime;

        Long nextWakeUp = worker.nextWakeTime;
        // Example: with a wake-up already set for 5000 and the earliest task at 8000, nothing is
        // posted because the existing wake-up comes first; if the earliest task is at 3000, a new
        // wake-up is posted.
        if (nextWakeUp != null && nextWakeUp <= waitTime) {
            // A wake-up at or before that time is already scheduled.
        } else {
            worker.nextWakeTime = waitTime;
            // The delay uses the time read in the last loop pass and is clamped at zero when the
            // run time is already in the past.
            worker.handler.postDelayed(
                    new WakeUpRunnable(worker), Math.max(worker.nextWakeTime - currentTime, 0));
        }
    }
}
