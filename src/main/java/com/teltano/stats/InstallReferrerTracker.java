/*
 * Reads the Play install referrer once and hands it to the game. It does nothing if Sugar says the
 * referrer was already reported. startIfNeed opens a connection through start. When the connection
 * is set up, the referrer details are packed into a small JSON string and posted to the activity's
 * GL thread via sendGLAction. Whether setup succeeds or fails, the connection is then ended and
 * both the client and the static tracker are released; a service disconnect releases them too.
 */
package com.teltano.stats;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.teltano.ad.BaseAdActivity;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerTracker {
    /**
     * Holds the running tracker while its connection is pending; it is cleared in both listener
     * callbacks.
     */
    private static InstallReferrerTracker sTracker;
    private InstallReferrerClient mReferrerClient;

    /**
     * Builds a JSON object with keys ref, c_ts and inst_ts, for example
     * {"ref":"utm_source=x","c_ts":1700,"inst_ts":1705}, with both timestamps in seconds. It is
     * delivered only if a game activity exists; otherwise the data is dropped without a report.
     */
    private void reportInstallReferer(ReferrerDetails response) {
        final String referrer = response.getInstallReferrer();
        final long clickTime = response.getReferrerClickTimestampSeconds();
        final long installTime = response.getInstallBeginTimestampSeconds();

        try {
            final JSONObject json = new JSONObject();
            json.put("ref", referrer);
            json.put("c_ts", clickTime);
            json.put("inst_ts", installTime);

            // toString(0) gives compact output with no indentation or newlines.
            final String data = json.toString(0);
            final BaseAdActivity activity = SugarActivity.gActivity;
            if (activity != null) {
                // Sugar.reportInstallReferrer is called inside the lambda, so it runs on the GL
                // thread rather than the referrer callback's thread.
                activity.sendGLAction(() -> Sugar.reportInstallReferrer(data));
            }
        } catch (JSONException e) {
            // ignored
        }
    }

    private void start(Context context) {
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // Only an OK response reads the referrer; every other code falls through to
                    // the cleanup below without reporting.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            final ReferrerDetails response = mReferrerClient.getInstallReferrer();
                            reportInstallReferer(response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                    default:
                }

                // Cleanup runs after every response code, so each tracker makes exactly one setup
                // attempt.
                mReferrerClient.endConnection();

                mReferrerClient = null;
                sTracker = null;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                mReferrerClient = null;
                sTracker = null;
            }
        });
    }

    /**
     * Skips work once the referrer has been reported. Calling it again before a previous attempt
     * finishes replaces sTracker with a new tracker and opens a second connection.
     */
    public static void startIfNeed(Context context) {
        if (Sugar.isInstallReferrerReported()) {
            return;
        }

        sTracker = new InstallReferrerTracker();
        sTracker.start(context);
    }
}
