// Stand-in for AppLovin's AppLovinTargetingData (the real SDK is not served here).
package com.applovin.sdk;

import java.util.List;

public final class AppLovinTargetingData {
    private List<String> keywords;

    AppLovinTargetingData() {
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
