/*
 * Tracks the load state of one ad and queues an error beacon when the ad fails. notifyLoaded opens
 * a new AdSession on the selected cached ad, then sets LOADED under stateLock. notifyError passes
 * the error to handleError as phase 1. handleError sets ERROR under the same lock. It then builds
 * a BeaconInfo from the current session, the request context, the error and the sound state, and
 * enqueues a BeaconSendTask on the shared task runner. Before any load the session is still null,
 * so a load error's beacon carries no session.
 */
package com.elvovia.ad;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdCallback;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.ImpressionTracker;
import com.elvovia.ad.internal.beacon.BeaconCallback;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.bgtask.BeaconSendTask;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.AdSession;
import com.elvovia.ad.internal.context.CachedAdHolder;
import com.elvovia.ad.internal.soundstate.SoundState;

import java.util.concurrent.atomic.AtomicReference;

/** An ad of one slot: loaded with the ad AdSelector selects, shown in a session; its errors go to the server. */
public final class FiveAdImpl implements AdCallback, BeaconCallback {
    @NonNull public final FiveAdParams components;
    @NonNull public final AdRequestContext requestContext;
    @NonNull public final String trackingInfo;
    @NonNull public final SoundState soundState;
    /**
     * Guards only state; currentSession is atomic on its own and is written outside this lock.
     */
    @NonNull public final Object stateLock = new Object();
    /** Protected by stateLock. */
    @NonNull public FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Empty until notifyLoaded runs; each load replaces the session, so an error beacon carries
     * the most recently loaded ad.
     */
    @NonNull public final AtomicReference<AdSession> currentSession = new AtomicReference<>();
    @Nullable public ImpressionTracker impressionTracker;

    public FiveAdImpl(
            @NonNull FiveAdParams components,
            @NonNull AdRequestContext requestContext,
            @NonNull String trackingInfo,
            @NonNull SoundState soundState) {
        this.components = components;
        this.requestContext = requestContext;
        this.trackingInfo = trackingInfo;
        this.soundState = soundState;
    }

    @Override
    public void notifyLoaded(@NonNull CachedAdHolder holder) {
        // The session is stored before the state becomes LOADED, so a reader that sees LOADED
        // under the lock also finds the session.
        currentSession.set(new AdSession(holder.ad, System.currentTimeMillis()));
        synchronized (stateLock) {
            state = FiveAdState.LOADED;
        }
    }

    @Override
    public void notifyError(@NonNull AdError2 error) {
        // Errors from the callback come from ad selection, so they are filed as phase 1, the load.
        handleError(1, error);
    }

    /** Puts the ad in the error state and sends the error beacon; phase 0 is the show, 1 the load. */
    public void handleError(int phase, @NonNull AdError2 error) {
        Log.w("FiveAd", "error in phase " + phase + ": " + error.errorCode);
        synchronized (stateLock) {
            state = FiveAdState.ERROR;
        }
        BeaconInfo info = new BeaconInfo(
                currentSession.get(), requestContext, error, soundState, System.currentTimeMillis());
        // The beacon is sent later on the worker's thread, so this method does no network I/O
        // itself.
        components.taskRunner.enqueue(
                new BeaconSendTask(info, components.adConfigHolder, components.httpClient, components));
    }
}
