/*
 * Watches the platform connectivity broadcast and passes only changes in connected state to one
 * listener. register creates a fresh receiver and registers it on the stored context. unregister
 * removes the receiver that register created most recently, so it has to come after register. The
 * receiver lets the first broadcast through, then drops any broadcast that repeats the previous
 * state.
 */
package com.adsdk.admob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {

    public final Context context;
    public ConnectivityReceiver receiver;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void register(ConnectivityListener listener) {
        // Each call replaces the receiver field, so unregister only reaches the most recent
        // receiver.
        receiver = new ConnectivityReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {
        public boolean lastDisconnected = false;
        public boolean firstEvent = true;
        public ConnectivityListener listener;

        public ConnectivityReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra counts as connected, because the default here is
            // false.
            boolean disconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Example: broadcasts whose no-connectivity extra is false, false, true give the
            // listener true, nothing, then false.
            if (firstEvent) {
                firstEvent = false;
                lastDisconnected = disconnected;
            } else {
                if (lastDisconnected == disconnected) {
                    return;
                }
                lastDisconnected = disconnected;
            }

            // The listener gets the inverse of the extra, so true means connected.
            listener.onConnectivityChanged(!disconnected);
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }
}
