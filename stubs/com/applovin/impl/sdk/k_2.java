// Stand-in for AppLovin's internal core SDK object com.applovin.impl.sdk.k_2 (the real SDK is not served here).
package com.applovin.impl.sdk;

public class k_2 {
    private final Flag flag = new Flag();

    public Flag E() {
        return flag;
    }

    public static final class Flag {
        private boolean enabled = true;

        public void a(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
