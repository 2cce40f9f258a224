// Stand-in for Amazon APS's MRAIDPolicy (the real SDK is not served here).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
