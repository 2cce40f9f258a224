/*
 * Assembles an ExoPlayerWrapper for one media item. It configures an ExoPlayer with the given
 * media source factory, buffer durations from the ad's AdBufferConfig and the main looper. It then
 * attaches the media item and texture view and passes on the ad's playback timeout.
 * registerCallback must be called before build, which otherwise throws IllegalStateException.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import android.content.Context;
import android.os.Looper;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import com.elvovia.ad.internal.ad.AdBufferConfig;
import com.elvovia.ad.internal.ad.AdPlaybackInfo;
import com.elvovia.ad.internal.view.PlayerViewController;

public final class PlayerResourceBuilderImpl implements PlayerResourceBuilder {
    @NonNull public final Context context;
    @NonNull public final MediaSource.Factory mediaSourceFactory;
    @NonNull public final TextureView textureView;
    @NonNull public final PlayerViewController viewController;
    @NonNull public final MediaItem mediaItem;
    @Nullable public final AdPlaybackInfo adPlaybackInfo;
    /**
     * Set by registerCallback; a later call replaces an earlier one, and build reads whichever
     * callback is current.
     */
    @Nullable public PlayerCallbackBase callback = null;

    public PlayerResourceBuilderImpl(
            @NonNull Context context,
            @NonNull DefaultMediaSourceFactory mediaSourceFactory,
            @NonNull TextureView textureView,
            @NonNull PlayerViewController viewController,
            @NonNull MediaItem mediaItem,
            @Nullable AdPlaybackInfo adPlaybackInfo) {
        this.context = context;
        this.mediaSourceFactory = mediaSourceFactory;
        this.textureView = textureView;
        this.viewController = viewController;
        this.mediaItem = mediaItem;
        this.adPlaybackInfo = adPlaybackInfo;
    }

    @Override
    public void registerCallback(@NonNull PlayerCallbackBase callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ExoPlayerWrapper build() {
        final PlayerCallbackBase callback = this.callback;
        if (callback == null) {
            throw new IllegalStateException("PlayerResourceBuilderImpl.registerCallback must be called.");
        }
        // Each build call creates a separate ExoPlayer, so a builder used twice yields two
        // independent players.
        final ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this.context);
        playerBuilder.setMediaSourceFactory(this.mediaSourceFactory);

        AdBufferConfig bufferConfig = this.adPlaybackInfo != null ? this.adPlaybackInfo.bufferConfig : null;
        // Fall back to the default buffer durations when the ad specifies none
        if (bufferConfig == null) {
            bufferConfig = new AdBufferConfig();
        }
        // The four durations pass straight from the config. DefaultLoadControl rejects
        // inconsistent values, such as a minimum buffer below the playback threshold.
        final DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setBufferDurationsMs(
                bufferConfig.minBufferMs, bufferConfig.maxBufferMs,
                bufferConfig.bufferForPlaybackMs, bufferConfig.bufferForPlaybackAfterRebufferMs);
        playerBuilder.setLoadControl(loadControlBuilder.build());
        // The main looper matches the Handler inside ExoPlayerWrapper, so player events and
        // deadline checks share the main thread.
        playerBuilder.setLooper(Looper.getMainLooper());

        final ExoPlayer player = playerBuilder.build();

        player.setMediaItem(this.mediaItem);
        // Playback does not begin once preparation finishes; the wrapper's start call is what
        // plays.
        player.setPlayWhenReady(false);
        player.setVideoTextureView(this.textureView);

        // A null timeout, whether from a missing AdPlaybackInfo or from its own field, leaves the
        // wrapper with no deadline.
        final Long timeoutMs = this.adPlaybackInfo != null ? this.adPlaybackInfo.timeoutMs : null;

        return new ExoPlayerWrapper(player, this.viewController, timeoutMs, callback);
    }
}
