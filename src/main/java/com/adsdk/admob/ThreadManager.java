/*
 * Provides shared Android handlers: one on a background I/O thread, one on the main looper, and
 * one on a separate controller thread. The instance is created on first use through the holder
 * class. Its class initialization runs once, so only one instance and one set of threads exist.
 */
package com.adsdk.admob;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadManager {
    public abstract static class Holder {
        public static final ThreadManager instance = new ThreadManager();

        public static ThreadManager getInstance() {
            return instance;
        }
    }

    public static ThreadManager getInstance() {
        return Holder.getInstance();
    }

    public final Handler ioHandler;
    public final Handler mainHandler;
    public final Handler controllerHandler;

    public ThreadManager() {
        // background worker thread
        HandlerThread ioThread = new HandlerThread("com.example.oxsdk");
        // Each thread is started before getLooper is called, since getLooper waits until the
        // thread's looper exists.
        ioThread.start();
        this.ioHandler = new Handler(ioThread.getLooper());
        //main
        this.mainHandler = new Handler(Looper.getMainLooper());

        // controller thread
        HandlerThread controllerHandlerThread = new HandlerThread("com.example.oxsdk.controller");
        controllerHandlerThread.start();
        // controllerHandler has no getter and is reached through the public field.
        this.controllerHandler = new Handler(controllerHandlerThread.getLooper());
    }
    public Handler getIoHandler() {
        return ioHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
