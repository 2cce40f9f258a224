// Stand-in for AppLovin MAX's MaxAdapterError (the real SDK is not served here).
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    private final int errorCode;
    private final String errorMessage;

    public MaxAdapterError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
