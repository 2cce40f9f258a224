/*
 * Cocos2d-x activity base that tracks visibility and window focus so ad callbacks reach the GL
 * thread only while the game is resumed and focused. sendGLAction runs an action at once in that
 * state and queues it otherwise; onResume and a regained focus flush the queue in order. It also
 * holds the current AdProvider and calls its initialization ten seconds after the provider is set.
 */
package com.teltano.ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseAdActivity extends Cocos2dxActivity {
    protected Handler mHandler;
    protected boolean mHasFocus;
    protected boolean mVisible;
    protected AdProvider mAds;
    private final ArrayList<Runnable> mPendingGLActions = new ArrayList<Runnable>();

    public AdProvider getAdProvider() {
        return mAds;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this branch creates the handler, and setAds posts through it, so setAds depends on
        // this condition having held.
        if (isTaskRoot() && nativeLibrariesLoaded) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        sendPendingGLActions();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (mHasFocus) {
            sendPendingGLActions();
        }
    }
    public void sendGLAction(Runnable r) {
        if (mVisible && mHasFocus) {
            runOnGLThread(r);
        } else {
            // Queued actions wait until both flags are true again.
            mPendingGLActions.add(r);
        }
    }
    protected void sendPendingGLActions() {
        if (mVisible && mHasFocus) {
            // Actions run in the order they were queued, and the list is cleared only after every
            // one has been handed to the GL thread.
            for (Runnable r : mPendingGLActions) {
                runOnGLThread(r);
            }
            mPendingGLActions.clear();
        }
    }

    protected void setAds(AdProvider provider) {
        mAds = provider;
        // Ten seconds after the provider is set, initializeAds is invoked whether or not it was
        // already called elsewhere.
        mHandler.postDelayed(() -> {
            debug("Ensure initializeAds if firebase timeout");
            mAds.initializeAds();
        }, 10000);
    }

    private static void debug(String msg) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch goes to the SafeDK touch detector before normal dispatch.
        DetectTouchUtils.activityOnTouch("org.coco2dx", me);
        return super.dispatchTouchEvent(me);
    }
}
