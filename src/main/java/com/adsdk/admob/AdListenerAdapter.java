/*
 * Base listener that hands onAdOpened to AdListenerHelper, passing itself.
 */
package com.adsdk.admob;

public abstract class AdListenerAdapter implements AdEventListener {

    @Override
    public void onAdOpened() {
        AdListenerHelper.notifyAdOpened(this);
    }
}
