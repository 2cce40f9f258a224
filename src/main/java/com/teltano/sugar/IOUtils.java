/*
 * Stream and asset helpers. copy moves bytes in 4 KiB chunks and is shared by the asset-copy and
 * file-read methods. Those methods close their streams in finally through the quiet close.
 * Failures are reported by return value: null or false. readZipEntry is the exception, as it lets
 * IOException through.
 */
package com.teltano.sugar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {
    /**
     * Null-tolerant close that swallows IOException, so it can be used in finally blocks.
     */
    public static void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        int bytes;
        // Stops at end of stream (-1); read returns 0 only for a zero-length buffer, which cannot
        // happen here.
        while ((bytes = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytes);
        }
    }

    /**
     * Copies an asset into the app's private files directory, flattening slashes; for example,
     * "a/b.png" becomes "a_b.png". An existing file is returned as is, without checking its
     * contents. On failure, the partly written file is deleted and null is returned.
     */
    public static File copyAsset(Context context, String cocosAssetName) {
        File assetFile = context.getFileStreamPath(
                cocosAssetName.replace('/', '_'));

        if (assetFile.exists())
            return assetFile;

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(cocosAssetName);
            os = new FileOutputStream(assetFile);
            copy(is, os);
        } catch (IOException e) {
            e.printStackTrace();
            assetFile.delete();
            return null;
        } finally {
            close(is);
            close(os);
        }

        return assetFile;
    }

    /**
     * cacheName is used directly as a file path. The method returns false for a null context or
     * any I/O error, and true after a full copy.
     */
    public static boolean copyAssetToCache(Context context, String assetName, String cacheName) {
        if (context == null)
            return false;

        InputStream is = null;
        OutputStream os = null;

        try {
            is = context.getAssets().open(assetName);
            os = new FileOutputStream(cacheName);
            copy(is, os);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(is);
            close(os);
        }
        return true;
    }


    /**
     * Returns the whole file's bytes, or null if it cannot be opened or read.
     */
    public static byte[] readFile(String filename) {
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] result = null;

        try {
            in = new FileInputStream(filename);
            out = new ByteArrayOutputStream();
            copy(in, out);
            result = out.toByteArray();
        } catch (IOException e) {
            // ignored
        } finally {
            close(in);
            close(out);
        }

        return result;
    }

    /**
     * Scans the zip asset in order and returns the bytes of the first entry whose name matches
     * exactly, or null if none does. Opening or read errors propagate to the caller.
     */
    public static byte[] readZipEntry(Context context, String zipAsset, String entryName) throws IOException {
        InputStream fis = context.getAssets().open(zipAsset);
        ZipInputStream zis = new ZipInputStream(fis);
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(entryName)) {
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[4096];
                    int len;
                    // Reading from the ZipInputStream stops at the end of the current entry, not
                    // at the end of the archive.
                    while ((len = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    return bos.toByteArray();
                }
            }

            return null;
        } finally {
            zis.close();
            fis.close();
        }
    }
}
