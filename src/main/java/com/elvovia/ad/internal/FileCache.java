package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The SDK's own files in one directory: the ads' responses, the cache index, the user attributes. */
public final class FileCache {
    @NonNull public final File directory;

    public FileCache(@NonNull File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    /** Writes the file whole: to a temporary file first, then renamed. */
    public void writeFile(@NonNull String name, @NonNull byte[] data) {
        File temporary = new File(directory, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
        } catch (IOException e) {
            ErrorReporter.report(e);
            return;
        }
        temporary.renameTo(new File(directory, name));
    }

    public void deleteFile(@NonNull String name) {
        new File(directory, name).delete();
    }
}
