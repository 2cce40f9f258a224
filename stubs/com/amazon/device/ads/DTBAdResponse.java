// Stand-in for Amazon APS's DTBAdResponse (the real SDK is not served here).
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize[] sizes;

    DTBAdResponse(DTBAdSize[] sizes) {
        this.sizes = sizes;
    }
}
