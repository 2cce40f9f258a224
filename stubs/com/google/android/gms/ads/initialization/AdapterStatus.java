// Stand-in for Google Mobile Ads' AdapterStatus (the real SDK is not served here).
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {
    public enum State {
        READY
    }

    private final State state;
    private final String description;
    private final int latency;

    public AdapterStatus(State state, String description, int latency) {
        this.state = state;
        this.description = description;
        this.latency = latency;
    }

    public State getInitializationState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public int getLatency() {
        return latency;
    }
}
