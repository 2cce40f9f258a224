// Stand-in for AppLovin MAX's MaxAdapterResponseParameters (the real SDK is not served here): what MAX hands an adapter's load.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();

    String getBidResponse();

    Bundle getServerParameters();
}
