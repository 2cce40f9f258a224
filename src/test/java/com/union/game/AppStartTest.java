/*
 * Under Robolectric, starts the game through GameConsole.start() and blocks on its result for the
 * AppActivity, then checks the static state startup leaves behind: an App as BaseApp with
 * ThinkingData, an Adjust adid, that activity in SugarActivity.gActivity, an OxAdProvider, IAP
 * enabled, and a "game <- trackFirebaseAnalyticsId()" entry in GameConsole.calls.
 */
package com.union.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.teltano.ad.OxAdProvider;
import com.teltano.sugar.BaseApp;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;
import com.union.game.console.GameConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appAndLauncherActivityStart() throws Exception {
        AppActivity activity = GameConsole.start().get();

        assertTrue(BaseApp.getApp() instanceof App);
        assertNotNull(BaseApp.getApp().getThinkingData());
        assertNotNull(Adjust.getAdid());
        assertSame(activity, SugarActivity.gActivity);
        assertTrue(activity.getAdProvider() instanceof OxAdProvider);
        assertTrue(Sugar.isIapEnabled());
        assertTrue(GameConsole.calls.contains("game <- trackFirebaseAnalyticsId()"));
    }
}
