// Stand-in for the Adjust SDK's AdjustInstance (the real SDK is not served here).
package com.adjust.sdk;

public class AdjustInstance {
    volatile AdjustAttribution attribution;

    public AdjustAttribution getAttribution() {
        return attribution;
    }
}
