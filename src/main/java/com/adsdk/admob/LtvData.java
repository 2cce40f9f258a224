/*
 * Plain holder of six flags, one per daily LTV tier from top 10% to top 60%, each with a getter
 * and a setter. The flags are independent, so clearing one tier changes no other.
 */
package com.adsdk.admob;

/**
 * The daily LTV tiers that may still be reported today (saved as JSON by {@link AdRevenueTracker}).
 */
public class LtvData {
    /**
     * Every tier starts eligible, so a new instance allows all six until a setter clears them.
     */
    private boolean top10Eligible = true;
    private boolean top20Eligible = true;
    private boolean top30Eligible = true;
    private boolean top40Eligible = true;
    private boolean top50Eligible = true;
    private boolean top60Eligible = true;

    public boolean isTop10Eligible() {
        return top10Eligible;
    }

    public void setTop10Eligible(boolean eligible) {
        top10Eligible = eligible;
    }

    public boolean isTop20Eligible() {
        return top20Eligible;
    }

    public void setTop20Eligible(boolean eligible) {
        top20Eligible = eligible;
    }

    public boolean isTop30Eligible() {
        return top30Eligible;
    }

    public void setTop30Eligible(boolean eligible) {
        top30Eligible = eligible;
    }

    public boolean isTop40Eligible() {
        return top40Eligible;
    }

    public void setTop40Eligible(boolean eligible) {
        top40Eligible = eligible;
    }

    public boolean isTop50Eligible() {
        return top50Eligible;
    }

    public void setTop50Eligible(boolean eligible) {
        top50Eligible = eligible;
    }

    public boolean isTop60Eligible() {
        return top60Eligible;
    }

    public void setTop60Eligible(boolean eligible) {
        top60Eligible = eligible;
    }
}
