// Stand-in for the Adjust SDK's OnAttributionChangedListener (the real SDK is not served here).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
