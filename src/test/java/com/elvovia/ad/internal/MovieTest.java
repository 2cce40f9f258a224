/*
 * Plays a short silent WAV file through ExoPlayerWrapper under Robolectric and checks the order of
 * events, the end position and the deadline error. player() builds each wrapper with
 * PlayerResourceBuilderImpl and registers callback(), while viewController() records pause, resume
 * and seek; both append to the shared events list. play() moves the main looper on in 10 ms steps,
 * with a brief real sleep between steps, until the list shows an end or an error.
 */
package com.elvovia.ad.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.elvovia.ad.internal.ad.AdPlaybackInfo;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerCallback;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerWrapper;
import com.elvovia.ad.internal.movie.exoplayer.PlayerResourceBuilderImpl;
import com.elvovia.ad.internal.view.PlayerViewController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
    final List<String> events = new ArrayList<>();

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written fresh before each test by writeMovie().
     */
    final File movie = new File(context.getCacheDir(), "movie.wav");

    @Before
    public void writeMovie() throws Exception {
        // 4000 samples at 8000 per second give 4000 / 8000 = 0.5 s, the 500 ms the first test
        // expects as its end position.
        writeSilence(movie, 8000, 4000);
    }

    // Robolectric has no video decoders: the movie file is a sound-only one (half a second of silence).
    @Test
    public void movieIsPlayedThroughToTheEnd() throws Exception {
        // The second argument becomes AdPlaybackInfo's timeout in player().
        ExoPlayerWrapper player = player(movie, 5000L);
        player.prepare();
        player.start();
        // Up to 400 steps of 10 ms, that is 4 s of looper time, stopping early once the movie
        // ends.
        play(400);

        assertEquals(List.of("buffering", "ready", "ended"), events);
        // The position at the end equals the file's 500 ms length.
        assertEquals(500, player.getCurrentPositionMs());
        // the movie was ready in time: its 5 s deadline passes without an error
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("buffering", "ready", "ended"), events);
        player.release();
    }

    @Test
    public void playbackErrorsAndStallsAreReported() throws Exception {
        // No file exists at this path, so an error is expected once buffering has begun.
        ExoPlayerWrapper missing = player(new File(context.getCacheDir(), "none.mp4"), null);
        missing.prepare();
        missing.start();
        play(400);
        assertEquals(List.of("buffering", "error EXOPLAYER_IO_FILE_NOT_FOUND"), events);
        missing.release();

        events.clear();
        // This player gets a 1000 ms timeout and prepare() is never called.
        ExoPlayerWrapper stalled = player(movie, 1000L);
        stalled.start();
        stalled.pause();
        play(200);
        // While paused, 200 steps (2 s) pass with no error, longer than the 1000 ms timeout; the
        // error comes only after resume.
        assertEquals(List.of("paused"), events);
        stalled.resume();
        stalled.seekTo(0);
        play(200);
        // With no prepare() call, no buffering or ready event is ever recorded; the deadline error
        // follows the resume and the seek.
        assertEquals(List.of("paused", "resumed", "seeked", "error EXOPLAYER_PLAYBACK_DEADLINE_EXCEEDED"), events);
        stalled.release();
    }

    /** Lets the player run for steps of 10 ms, until it ends or fails. */
    private void play(int steps) throws InterruptedException {
        // The loop stops at "ended" or at the first entry that starts with "error", so events
        // after those are not waited for.
        for (int i = 0; i < steps && !events.contains("ended") && events.stream().noneMatch(e -> e.startsWith("error")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A short real sleep between looper steps lets work on other threads catch up.
            Thread.sleep(2);
        }
    }

    private ExoPlayerWrapper player(File file, Long timeoutMs) {
        PlayerResourceBuilderImpl builder = new PlayerResourceBuilderImpl(context, new DefaultMediaSourceFactory(context),
                new TextureView(context), viewController(), MediaItem.fromUri(Uri.fromFile(file)), new AdPlaybackInfo(null, timeoutMs));
        builder.registerCallback(callback());
        // Events from the built wrapper reach the list through the callback registered above.
        return builder.build();
    }

    private static void writeSilence(File file, int sampleRate, int samples) throws Exception {
        // A 44-byte WAV header followed by samples * 2 bytes of 16-bit mono PCM; the buffer starts
        // zero-filled, so the samples are silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file size minus 8 (36 + data). The fmt chunk is 16 bytes: PCM
        // format 1, one channel, the sample rate, a byte rate of rate * 2, a block align of 2 and
        // 16 bits per sample. The data chunk length comes last.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the whole backing array, which was allocated at exactly the header plus data
            // size.
            out.write(wav.array());
        }
    }

    private PlayerViewController viewController() {
        return new PlayerViewController() {
            @Override public void onPaused() { events.add("paused"); }
            @Override public void onResumed() { events.add("resumed"); }
            @Override public void onSeeked() { events.add("seeked"); }
        };
    }

    private ExoPlayerCallback callback() {
        return new ExoPlayerCallback() {
            @Override public void onReady() { events.add("ready"); }
            @Override public void onBuffering() { events.add("buffering"); }
            @Override public void onEnded() { events.add("ended"); }
            @Override public void onMoviePlayerError(@NonNull AdError2 error) { events.add("error " + error.errorCode); }
        };
    }
}
