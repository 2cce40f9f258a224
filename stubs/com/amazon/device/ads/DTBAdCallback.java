// Stand-in for Amazon APS's DTBAdCallback (the real SDK is not served here).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
