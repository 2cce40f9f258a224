// Stand-in for the Adjust SDK's OnDeeplinkResponseListener (the real SDK is not served here).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
