/*
 * Base listener that hands each onAdOpened callback, with itself, to AdListenerHelper.
 */
package com.adsdk.admob;

public abstract class AbstractAdListener implements AdEventListener {
    @Override
    public void onAdOpened() {
        AdListenerHelper.notifyAdOpened(this);
    }
}
