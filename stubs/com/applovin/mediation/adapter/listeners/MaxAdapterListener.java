// Stand-in for AppLovin MAX's MaxAdapterListener (the real SDK is not served here).
package com.applovin.mediation.adapter.listeners;

public interface MaxAdapterListener {
}
