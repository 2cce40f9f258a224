/*
 * Sets up the app process: after the base setup it installs a ThinkingDataAdapter and starts
 * Adjust with resource-defined token and environment.
 */
package com.union.game;

import com.snebula.ta.ThinkingDataAdapter;
import com.teltano.sugar.BaseApp;

public class App extends BaseApp {
    @Override
    public void onCreate() {
        super.onCreate();
        mThinkingData = new ThinkingDataAdapter();
        initAdjust(getString(R.string.adjust_app_token), getString(R.string.adjust_environment));
    }
}
