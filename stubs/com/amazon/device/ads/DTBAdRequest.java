// Stand-in for Amazon APS's DTBAdRequest (the real SDK is not served here).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize[] sizes;

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    // No bid is fetched: answers with a response carrying the requested slots.
    public void loadAd(DTBAdCallback callback) {
        DTBAdResponse response = new DTBAdResponse(sizes);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
    }
}
