/*
 * Tests the ad cache under Robolectric: CacheEntry writing and partial reading, CacheEvictor
 * dropping entries, and ImageLoader decoding cached images into views. Every entry is built by
 * entry() over the one FileStorageImpl, so a name passed there is the file the test checks through
 * backend. All listeners append strings to the shared events list. idle() drains the main looper,
 * which is the looper each entry's Handler is bound to, before the list is checked. storage is the
 * AttributeStorage whose entries map the evictor works on.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdIdentifier;
import com.elvovia.ad.internal.cache.CacheEntry;
import com.elvovia.ad.internal.cache.CacheEntryMap;
import com.elvovia.ad.internal.cache.CacheEvictor;
import com.elvovia.ad.internal.cache.CacheImageView;
import com.elvovia.ad.internal.cache.ImageLoader;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheRequest;
import com.elvovia.ad.internal.storage.AttributeStorage;
import com.elvovia.ad.internal.storage.CacheFileWriter;
import com.elvovia.ad.internal.storage.CachedFile;
import com.elvovia.ad.internal.storage.FileStorageImpl;
import com.elvovia.ad.internal.storage.PartialReader;
import com.elvovia.ad.internal.storage.StorageConfig;
import com.elvovia.ad.internal.storage.StorageEntryKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    final Context context = RuntimeEnvironment.getApplication();
    final FileStorageImpl backend = new FileStorageImpl(new File(context.getCacheDir(), "entries"));
    final AttributeStorage storage = new AttributeStorage(new FileCache(new File(context.getCacheDir(), "five")));
    final List<String> events = new ArrayList<>();

    /**
     * The data key and its ".part" key share backend and one StorageConfig; persistent is passed
     * straight to CacheEntry.
     */
    private CacheEntry entry(String name, boolean persistent) {
        StorageConfig config = new StorageConfig(1024);
        return new CacheEntry(new Handler(Looper.getMainLooper()),
                new StorageEntryKey(name, backend, config), new StorageEntryKey(name + ".part", backend, config), persistent);
    }

    /**
     * Runs everything queued on the main looper, so posted work and callbacks have happened before
     * an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A listener to park on an entry: it records the error code's name, or "read" on success.
     */
    private CacheEntry.EntryListener waiting() {
        return new CacheEntry.EntryListener() {
            @Override public void onError(@NonNull AdError2 error) { events.add(error.errorCode.name()); }
            @Override public void onSuccess(@NonNull CachedFile file) { events.add("read"); }
        };
    }

    /**
     * Records the decoded bitmap's width, or the error code's name, so a test can tell success
     * from each failure.
     */
    private ImageLoader.LoadListener imageListener() {
        return new ImageLoader.LoadListener() {
            @Override public void onBitmapLoaded(@NonNull Bitmap bitmap) { events.add("bitmap " + bitmap.getWidth()); }
            @Override public void onError(@NonNull AdError2 error) { events.add(error.errorCode.name()); }
        };
    }

    @Test
    public void entryIsWrittenReadWhileWrittenAndEvicted() throws Exception {
        CacheEntry entry = entry("movie", false);
        // The 6 matches the bytes the test writes in total, and entry.getSize() later reports the
        // same 6.
        CacheFileWriter writer = entry.createWriter(6, new CacheFileWriter.Listener() {
            @Override public void onCompleted() { events.add("written"); }
            @Override public void onError(@NonNull AdError2 error) { events.add(error.errorCode.name()); }
        }).value;
        // Only 3 of the 6 bytes exist when the reader is created, so the reader works on a file
        // still being written.
        writer.write("abc".getBytes(), 0, 3);
        PartialReader reader = entry.createPartialReader(6, new PartialCacheRequest()).value;
        idle();
        byte[] buffer = new byte[8];
        // Reading from offset 0 returns just the 3 bytes written so far, not the 8 the buffer
        // could hold.
        assertEquals(3, reader.read(0, buffer));
        // Writes "def" (the first 3 bytes of the array), bringing the total to 6; the written
        // event is expected to be recorded by then.
        writer.write("defgh".getBytes(), 0, 3);
        // Bytes 0 to 5 are "abcdef", so from offset 4 only "e" and "f" remain and 2 is returned.
        assertEquals(2, reader.read(4, buffer));
        assertEquals("ef", new String(buffer, 0, 2));
        // Offset 6 equals the size, so the reader reports end of data with -1.
        assertEquals(-1, reader.read(6, buffer));
        assertEquals(List.of("written"), events);
        assertEquals(6, (int) entry.getSize().value);

        // Registering the entry in storage and parking a listener on it lets the test see what
        // eviction does to both.
        storage.entries.put("movie", entry);
        entry.pendingCallbacks.add(waiting());
        // The keep set is empty, so nothing is spared; idle() then lets the parked listener be
        // told.
        new CacheEvictor(storage).evictUnused(new HashSet<>());
        idle();
        assertFalse(backend.getFile("movie").exists());
        assertEquals(List.of("written", "CACHE_REMOVED"), events);
        // After eviction the entry counts as closed: both new writers and size queries fail with
        // closed codes.
        assertEquals(AdErrorCode.CREATE_WRITER_CLOSED, entry.createWriter(1, null).error.errorCode);
        assertEquals(AdErrorCode.GET_SIZE_CLOSED, entry.getSize().error.errorCode);
    }

    @Test
    public void evictionKeepsTheEntriesAskedForAndThoseOfActiveMaps() {
        // kept is asked for, shown sits in an active map, closed sits only in an inactive map, and
        // plain is a non-URL key that is also asked for.
        AdIdentifier kept = new AdIdentifier("https://cdn.test/kept.png");
        AdIdentifier shown = new AdIdentifier("https://cdn.test/shown.png");
        AdIdentifier closed = new AdIdentifier("https://cdn.test/closed.png");
        AdIdentifier plain = new AdIdentifier("plain key");
        CacheEvictor evictor = new CacheEvictor(storage);
        // Besides the keep set, the evictor also consults the maps in evictor.entries; this one is
        // active.
        evictor.entries.add(new CacheEntryMap(new HashMap<>(Map.of(shown, entry("s", true)))));
        CacheEntryMap inactive = new CacheEntryMap(new HashMap<>(Map.of(closed, entry("c", true))));
        // Marked inactive, this map is expected not to protect the key of its entry.
        inactive.active = false;
        evictor.entries.add(inactive);
        for (AdIdentifier id : List.of(kept, shown, closed)) {
            // Storage is keyed by the mapped form of each key; the entry names only need to
            // differ.
            storage.entries.put(KeyMapper.map(id.key), entry(id.key.substring(15), true));
        }
        // Stored under "plain_key" by hand, so the assertion below holds only if the evictor maps
        // "plain key" to that same name.
        storage.entries.put("plain_key", entry("plain", true));

        evictor.evictUnused(new HashSet<>(Set.of(kept, plain)));

        // Only the key of closed is expected to be gone.
        assertEquals(Set.of(KeyMapper.map(kept.key), KeyMapper.map(shown.key), "plain_key"), storage.entries.keySet());
    }

    @Test
    public void imageIsLoadedIntoAView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG is written straight to the backend file that entry("logo", ...) reads.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(backend.getFile("logo").toPath(), png.toByteArray());
        AdIdentifier logo = new AdIdentifier("logo");
        ImageLoader loader = new ImageLoader(new CacheEntryMap(new HashMap<>(Map.of(logo, entry("logo", true)))));

        CacheImageView view = loader.loadView(context, logo);
        // The view is checked only after the main looper has been drained.
        idle();

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(2, shown.getHeight());
        // a second load is served the decoded bitmap, even with the file gone
        backend.delete("logo");
        CacheImageView again = loader.loadView(context, logo);
        idle();
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void imageLoadsFailForMissingAndClosedEntries() {
        CacheEntry closed = entry("closed", true);
        // Set directly, without eviction, to reach the loader's path for a closed entry.
        closed.closed = true;
        AdIdentifier shut = new AdIdentifier("closed");
        ImageLoader loader = new ImageLoader(new CacheEntryMap(new HashMap<>(Map.of(shut, closed))));

        // This id is not in the loader's map at all.
        loader.loadBitmap(new AdIdentifier("missing"), imageListener());
        loader.loadBitmap(shut, imageListener());
        idle();

        // Errors arrive in call order: not found first, then closed.
        assertEquals(List.of("ENTRY_NOT_FOUND", "ENTRY_CLOSED"), events);
    }
}
