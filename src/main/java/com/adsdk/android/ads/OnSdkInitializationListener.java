package com.adsdk.android.ads;

/**
 * OxAdSdkManager also calls this synchronously when the SDK is already initialized.
 */
public interface OnSdkInitializationListener {
    /**
     * Invoked when SDK initialization is complete.
     */
    void onInitializationComplete();
}
