// Stand-in for Amazon APS's DTBAdNetwork (the real SDK is not served here).
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
