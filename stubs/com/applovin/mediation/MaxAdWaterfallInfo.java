// Stand-in for AppLovin MAX's MaxAdWaterfallInfo (the real SDK is not served here).
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();

    List<?> getNetworkResponses();

    long getLatencyMillis();
}
