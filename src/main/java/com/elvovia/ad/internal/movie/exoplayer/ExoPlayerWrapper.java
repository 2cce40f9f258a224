/*
 * Adapts a media3 ExoPlayer to the MoviePlayer interface and listens to the player's own events to
 * report buffering, ready, ended and error states to the registered callback. Playback commands
 * reach the player through SpecialsBridge, and pause, resume and seek also notify the
 * PlayerViewController. When a timeout is configured, start and seekTo arm a Deadline. A
 * main-thread Handler re-checks that Deadline every 500 ms until the player reaches READY or
 * ENDED, or until pause, resume or release cancels it. The callback is cast to ExoPlayerCallback
 * wherever it is used, so it must be one.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.view.PlayerViewController;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.List;

public final class ExoPlayerWrapper implements MoviePlayer, Player.Listener {
    /**
     * Holds an absolute deadline on the SystemClock.uptimeMillis time base. Each instance is also
     * the Handler token for its own checks, so cancelling one deadline's messages never touches a
     * newer deadline's messages.
     */
    public static final class Deadline {
        public final long deadlineUptimeMs;

        public Deadline(long deadlineUptimeMs) {
            this.deadlineUptimeMs = deadlineUptimeMs;
        }
    }

    /**
     * Owned by this wrapper; release() hands it to SpecialsBridge for release, after which no
     * method here should be called.
     */
    @NonNull public final ExoPlayer player;
    @NonNull public final Handler handler;
    @NonNull public final PlayerViewController viewController;
    /**
     * Time allowed to reach READY or ENDED after start or seekTo; null turns the deadline
     * mechanism off entirely.
     */
    @Nullable public final Long timeoutMs;
    @NonNull public final PlayerCallbackBase callback;
    /**
     * The currently armed deadline, or null when none is armed. Every method that clears it also
     * removes its Handler messages in the same step, so the field and the queued checks stay in
     * step.
     */
    @Nullable public Deadline pendingDeadline;

    public ExoPlayerWrapper(
            @NonNull ExoPlayer exoPlayer,
            @NonNull PlayerViewController viewController,
            @Nullable Long timeoutMs,
            @NonNull PlayerCallbackBase callback) {
        this.player = exoPlayer;
        // Registering here delivers state and error events from the moment the wrapper exists. The
        // Handler below uses the main looper, which is the looper the builder gives the player, so
        // listener events and deadline checks run on one thread.
        this.player.addListener(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.viewController = viewController;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
        this.pendingDeadline = null;
    }

    @Override
    public void prepare() {
        // Only loads media; the builder sets playWhenReady to false, so nothing plays until start
        // is called.
        this.player.prepare();
    }

    @Override
    public void start() {
        // Playback is requested before the deadline is armed, so the timeout counts from just
        // after the play call.
        SpecialsBridge.ExoPlayerPlay(this.player);
        // Drops any deadline left from an earlier start or seek before arming a fresh one, so at
        // most one chain of checks is pending.
        final Deadline oldPendingDeadline = this.pendingDeadline;
        if (oldPendingDeadline != null) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        final Long timeoutMs = this.timeoutMs;
        if (timeoutMs != null) {
            // Example: timeoutMs 3000 at uptime 10000 gives a deadline of 13000.
            final long nowUptimeMs = SystemClock.uptimeMillis();
            final long deadlineUptimeMs = nowUptimeMs + timeoutMs;
            final Deadline newDeadline = new Deadline(deadlineUptimeMs);
            this.pendingDeadline = newDeadline;
            // Runs the first check synchronously. With a non-negative timeout the deadline is not
            // yet past, so this only posts the next check 500 ms out; a negative timeout reports
            // the error at once.
            checkDeadline(newDeadline);
        }
    }

    // Reports a timeout once the deadline has passed, otherwise checks again in 500 ms
    public void checkDeadline(@NonNull final Deadline deadline) {
        // The comparison is strict. Continuing the example, checks near 10000, 10500 and so on up
        // to 13000 do not fire, because 13000 is not past 13000, and the check near 13500 reports
        // the error. Actual times depend on when the Handler runs each message.
        final long nowUptimeMs = SystemClock.uptimeMillis();
        if (nowUptimeMs > deadline.deadlineUptimeMs) {
            ((ExoPlayerCallback) this.callback).onMoviePlayerError(
                    new AdError2(AdErrorCode.EXOPLAYER_PLAYBACK_DEADLINE_EXCEEDED));
        } else {
            // Tagging the message with the deadline object lets
            // removeCallbacksAndMessages(deadline) cancel exactly this chain. After the error
            // branch nothing is reposted, but pendingDeadline still holds this deadline until a
            // later call clears it.
            this.handler.postAtTime(() -> runDeadlineCheck(deadline), deadline, nowUptimeMs + 500);
        }
    }

    /**
     * Target of each posted check. It re-enters checkDeadline with the same deadline, so the chain
     * continues until the deadline is met, cancelled or exceeded.
     */
    private void runDeadlineCheck(final Deadline checkedDeadline) {
        checkDeadline(checkedDeadline);
    }

    @Override
    public void pause() {
        // Pausing cancels the deadline outright. Resume clears it too and does not re-arm it, so
        // only start or seekTo begin a new timeout.
        final Deadline oldPendingDeadline = this.pendingDeadline;
        if (oldPendingDeadline != null) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        SpecialsBridge.ExoPlayerPause(this.player);
        this.viewController.onPaused();
    }

    @Override
    public void resume() {
        final Deadline oldPendingDeadline = this.pendingDeadline;
        if (oldPendingDeadline != null) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        SpecialsBridge.ExoPlayerPlay(this.player);
        this.viewController.onResumed();
    }

    @Override
    public void seekTo(int positionMs) {
        // Restarts the full timeout from the moment of the seek, replacing any deadline armed by
        // start or an earlier seek. onPlaybackStateChanged clears it once READY or ENDED follows.
        SpecialsBridge.ExoPlayerSeekTo(this.player, positionMs);
        this.viewController.onSeeked();
        final Deadline oldPendingDeadline = this.pendingDeadline;
        if (oldPendingDeadline != null) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        final Long timeoutMilliseconds = this.timeoutMs;
        if (timeoutMilliseconds != null) {
            final long nowUptimeMs = SystemClock.uptimeMillis();
            final long deadlineUptimeMs = nowUptimeMs + timeoutMilliseconds;
            final Deadline newDeadline = new Deadline(deadlineUptimeMs);
            this.pendingDeadline = newDeadline;
            checkDeadline(newDeadline);
        }
    }

    @Override
    public boolean isAudible() {
        // Any volume above zero counts as audible, including a partial volume set elsewhere.
        final float volume = this.player.getVolume();
        return volume > 0.0f;
    }

    @Override
    public void setAudible(boolean toAudible) {
        // Sets only full volume or silence; no intermediate level is used.
        this.player.setVolume(toAudible ? 1.0f : 0.0f);
    }

    @Override
    public int getCurrentPositionMs() {
        // The long position is narrowed to int, which covers positions up to Integer.MAX_VALUE ms,
        // about 24.8 days.
        return (int)this.player.getCurrentPosition();
    }

    @Override
    public void release() {
        // Cancels pending checks before releasing. Checks are only ever posted through the
        // Handler, so no deadline error can be reported after this point.
        final Deadline oldPendingDeadline = this.pendingDeadline;
        if (oldPendingDeadline != null) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        SpecialsBridge.ExoPlayerRelease(this.player);
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // the movie got ready (or ended) in time: the deadline is met
        final Deadline oldPendingDeadline = this.pendingDeadline;
        // BUFFERING and IDLE leave the deadline armed, so a stall after start or seek keeps
        // counting against the timeout.
        if (oldPendingDeadline != null
                && (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED)) {
            this.handler.removeCallbacksAndMessages(oldPendingDeadline);
            this.pendingDeadline = null;
        }
        // The deadline is resolved before the callback runs. If the callback calls start or
        // seekTo, the new deadline it arms stays in place, because the clearing above has already
        // finished.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                ((ExoPlayerCallback) this.callback).onBuffering();
                break;
            case Player.STATE_ENDED:
                ((ExoPlayerCallback) this.callback).onEnded();
                break;
            case Player.STATE_READY:
                ((ExoPlayerCallback) this.callback).onReady();
                break;
            default:
                String.format("onPlaybackStateChanged: %d", playbackState);
        }
    }

    @Override
    public final void onPlayerError(@NonNull PlaybackException error) {
        // The original PlaybackException is attached to the AdError2, whereas the deadline error
        // carries none. pendingDeadline is not cleared here, so an armed deadline chain can still
        // report a later timeout after a player error.
        final AdErrorCode errorCode;
        // Each listed PlaybackException code maps one-to-one to the AdErrorCode of matching name.
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_UNSPECIFIED:
                errorCode = AdErrorCode.EXOPLAYER_UNSPECIFIED_ERROR;
                break;
            case PlaybackException.ERROR_CODE_REMOTE_ERROR:
                errorCode = AdErrorCode.EXOPLAYER_REMOTE_ERROR;
                break;
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                errorCode = AdErrorCode.EXOPLAYER_BEHIND_LIVE_WINDOW;
                break;
            case PlaybackException.ERROR_CODE_TIMEOUT:
                errorCode = AdErrorCode.EXOPLAYER_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK:
                errorCode = AdErrorCode.EXOPLAYER_FAILED_RUNTIME_CHECK;
                break;
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                errorCode = AdErrorCode.EXOPLAYER_IO_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_IO_NETWORK_CONNECTION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                errorCode = AdErrorCode.EXOPLAYER_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
                errorCode = AdErrorCode.EXOPLAYER_IO_INVALID_HTTP_CONTENT_TYPE;
                break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                errorCode = AdErrorCode.EXOPLAYER_IO_BAD_HTTP_STATUS;
                break;
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                errorCode = AdErrorCode.EXOPLAYER_IO_FILE_NOT_FOUND;
                break;
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                errorCode = AdErrorCode.EXOPLAYER_IO_NO_PERMISSION;
                break;
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                errorCode = AdErrorCode.EXOPLAYER_IO_CLEARTEXT_NOT_PERMITTED;
                break;
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                errorCode = AdErrorCode.EXOPLAYER_IO_READ_POSITION_OUT_OF_RANGE;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                errorCode = AdErrorCode.EXOPLAYER_PARSING_CONTAINER_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                errorCode = AdErrorCode.EXOPLAYER_PARSING_MANIFEST_MALFORMED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                errorCode = AdErrorCode.EXOPLAYER_PARSING_CONTAINER_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                errorCode = AdErrorCode.EXOPLAYER_PARSING_MANIFEST_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_DECODER_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_DECODER_QUERY_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_DECODING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                errorCode = AdErrorCode.EXOPLAYER_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
                break;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                errorCode = AdErrorCode.EXOPLAYER_DECODING_FORMAT_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_AUDIO_TRACK_INIT_FAILED;
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_AUDIO_TRACK_WRITE_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_UNSPECIFIED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_UNSPECIFIED;
                break;
            case PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_SCHEME_UNSUPPORTED;
                break;
            case PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_PROVISIONING_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR:
                errorCode = AdErrorCode.EXOPLAYER_DRM_CONTENT_ERROR;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_LICENSE_ACQUISITION_FAILED;
                break;
            case PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION:
                errorCode = AdErrorCode.EXOPLAYER_DRM_DISALLOWED_OPERATION;
                break;
            case PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR:
                errorCode = AdErrorCode.EXOPLAYER_DRM_SYSTEM_ERROR;
                break;
            case PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_DEVICE_REVOKED;
                break;
            case PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED:
                errorCode = AdErrorCode.EXOPLAYER_DRM_LICENSE_EXPIRED;
                break;
            // Any code not listed above, including custom codes, becomes
            // EXOPLAYER_UNHANDLED_ERROR_CODE.
            default:
                errorCode = AdErrorCode.EXOPLAYER_UNHANDLED_ERROR_CODE;
                break;
        }
        ((ExoPlayerCallback) this.callback).onMoviePlayerError(new AdError2(errorCode, error));
    }

    /**
     * This override and every later one only forward to the Player.Listener default, so the
     * wrapper takes no action on these events.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
        Player.Listener.super.onAudioAttributesChanged(audioAttributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onCues(List<Cue> list) {
        Player.Listener.super.onCues(list);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException e) {
        Player.Listener.super.onPlayerErrorChanged(e);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }
}
