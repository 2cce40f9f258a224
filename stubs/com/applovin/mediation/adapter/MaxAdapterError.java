// Stand-in for AppLovin MAX's MaxAdapterError (the real SDK is not served here).
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid Configuration");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError(-5206, "Timeout");
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-5200, "Unspecified Error");

    private final int errorCode;
    private final String errorMessage;

    public MaxAdapterError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{" + errorCode + ", " + errorMessage + "}";
    }
}
