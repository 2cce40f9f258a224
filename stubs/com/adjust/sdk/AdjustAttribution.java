// Stand-in for the Adjust SDK's AdjustAttribution (the real SDK is not served here).
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
    public String network;
    public String campaign;

    @Override
    public String toString() {
        return "adid=" + adid + " network=" + network + " campaign=" + campaign;
    }
}
