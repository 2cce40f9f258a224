/*
 * Pushes a writer's buffered bytes to its stream when run, skipping a writer that is closed or has
 * no stream; a flush failure is reported, not rethrown.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

import java.io.IOException;

/** Flushes what a writer has buffered, so that a reader sees it. */
public final class FlushTask implements Runnable {
    @NonNull public final CacheFileWriter writer;

    public FlushTask(@NonNull CacheFileWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        if (writer.closed || writer.stream == null) {
            return;
        }
        try {
            writer.stream.flush();
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }
}
