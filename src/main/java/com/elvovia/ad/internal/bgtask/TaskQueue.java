package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public final class TaskQueue {
    @NonNull public final Object lock = new Object();
    /** Protected by lock. */
    @NonNull public final ArrayList<ScheduledTask> tasks = new ArrayList<>();

    /** Takes out the due task of the lowest priority, the earliest queued first; null if none is due. */
    @Nullable
    public ScheduledTask pollDueTask(long currentTime) {
        ScheduledTask due = null;
        for (ScheduledTask task : tasks) {
            if (task.nextRunTime <= currentTime && (due == null || task.task.priority < due.task.priority)) {
                due = task;
            }
        }
        tasks.remove(due);
        return due;
    }
}
