// Stand-in for AppLovin MAX's MaxError (the real SDK is not served here).
package com.applovin.mediation;

public final class MaxError {
    private static String testLoadFailure;

    private final String message;

    private MaxError(String message) {
        this.message = message;
    }

    // Tests only: loads from now on fail with this message; null (the default) lets them succeed.
    public static void setTestLoadFailure(String message) {
        testLoadFailure = message;
    }

    // What a load answers with: null when it succeeds.
    public static MaxError loadFailure() {
        return testLoadFailure == null ? null : new MaxError(testLoadFailure);
    }

    public String getMessage() {
        return message;
    }
}
