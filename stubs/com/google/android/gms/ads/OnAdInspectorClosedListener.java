// Stand-in for Google Mobile Ads' OnAdInspectorClosedListener (the real SDK is not served here).
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdError error);
}
