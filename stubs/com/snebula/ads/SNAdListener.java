// Stand-in for the snebula SDK's SNAdListener (the real SDK is not served here).
package com.snebula.ads;

public interface SNAdListener {
    void onAdDisplayed();

    void onAdClosed();
}
