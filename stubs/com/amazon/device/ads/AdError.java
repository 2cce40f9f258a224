// Stand-in for Amazon APS's AdError (the real SDK is not served here); the stand-in's requests never fail.
package com.amazon.device.ads;

public class AdError {
    private AdError() {
    }
}
