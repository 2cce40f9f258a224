/*
 * Helpers shared by the ad tests. reset clears process-wide statics by reflection, empties the
 * active Firebase config and the GameConsole records, and rebuilds the process lifecycle.
 * remoteConfig writes "key=value" lines to a temporary file and puts its path in the system
 * property remoteconfig.file. start adds the platform to those lines and then starts the game
 * through GameConsole. The query helpers read GameConsole.calls or the log tag StandIn. Each test
 * runs reset before start.
 */
package com.teltano.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxError;
import com.google.android.gms.ads.StandInAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.union.game.AppActivity;
import com.union.game.console.GameConsole;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the ad tests share: a fresh process, the remote config, the app started as the game starts it. */
final class AdTests {
    // Process-wide state of the ad SDK, the stand-ins and androidx.startup, which outlives a Robolectric test.
    private static final String[] STATICS = {"com.adsdk.android.ads.OxAdSdkManager.instance",
            "com.adsdk.admob.AppLovinSdkWrapper.instance", "com.adsdk.admob.AdMobSdkWrapper.instance",
            "com.adsdk.admob.ConsentManager2.instance", "com.adsdk.admob.KeywordManager.instance",
            "com.adsdk.admob.GameLevelStore.instance", "com.adsdk.admob.PolicyConfig.context",
            "com.adsdk.admob.PolicyConfig.tool", "com.adsdk.admob.PolicyConfig.pendingListener",
            "com.adsdk.admob.ApsHelper.initialized", "com.adsdk.android.ads.gdpr.GdprToolStore.sharedPreferences",
            "com.teltano.ad.OxAdProvider.mGdprDetermined", "com.teltano.ad.OpenAd.instance",
            "com.applovin.sdk.AppLovinSdk.instance", "com.applovin.sdk.AppLovinPrivacySettings.hasUserConsent",
            "com.applovin.mediation.MaxAd.testRevenue", "com.applovin.mediation.MaxError.testLoadFailure",
            "com.google.android.gms.ads.MobileAds.initializationStatus", "com.google.android.gms.ads.StandInAd.testValueMicros",
            "com.google.android.gms.ads.StandInAd.testLoadFails", "com.amazon.device.ads.AdRegistration.instance",
            "com.snebula.ads.SNebulaAds.sListeners", "androidx.startup.AppInitializer.sInstance",
            "com.adsdk.admob.AdLogger.debugLogging", "com.renlarix.sdk.RenlaRixSettings.testMode"};

    static void reset() throws Exception {
        // Each entry is split at its last dot into a class and a field.
        // "com.adsdk.admob.PolicyConfig.tool", for example, gives class
        // com.adsdk.admob.PolicyConfig and field tool.
        for (String name : STATICS) {
            int dot = name.lastIndexOf('.');
            Field f = field(Class.forName(name.substring(0, dot)), name.substring(dot + 1));
            Class<?> t = f.getType();
            // A map is emptied in place and stays the same object. Any other field gets its type's
            // default: false, 0.0 or 0L for those primitives, null for the rest.
            if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
            else f.set(null, t == boolean.class ? (Object) false : t == double.class ? (Object) 0.0 : t == long.class ? (Object) 0L : null);
        }
        ((Map<?, ?>) get(FirebaseRemoteConfig.getInstance(), "mActive")).clear();
        // Without the property, the next fetch has no file of values.
        System.clearProperty("remoteconfig.file");
        GameConsole.state.clear();
        GameConsole.calls.clear();
        // The process lifecycle starts over: no activity started yet, no observers.
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "registry", new LifecycleRegistry(owner));
        set(owner, "startedCounter", 0);
        set(owner, "resumedCounter", 0);
        set(owner, "pauseSent", true);
        set(owner, "stopSent", true);
    }

    /** Starts the app on the mediation platform with these remote-config values ("key=value"). */
    static ActivityController<AppActivity> start(int platform, String... config) throws Exception {
        // Arrays.asList is fixed-size, so the lines are copied before the platform is added.
        // start(1, "ad_open=1") writes "ad_open=1" and then "ad_md_style=1".
        List<String> lines = new ArrayList<>(Arrays.asList(config));
        lines.add("ad_md_style=" + platform);
        remoteConfig(lines.toArray(new String[0]));
        return GameConsole.start();
    }

    /** What the next remote-config fetch gets. */
    static void remoteConfig(String... lines) throws Exception {
        // A new file on each call; the property points only to the latest one.
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty("remoteconfig.file", file.getPath());
    }

    /** The consent platform's signal that the user is subject to GDPR. */
    static void subjectToGdpr() {
        // commit writes at once, so the value is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("IABTCF_gdprApplies", 1).commit();
    }

    /** Makes the loads of both platforms' stand-in networks fail, or succeed again. */
    static void failLoads(boolean fail) {
        // "No fill" makes MAX loads fail; null lets them succeed.
        MaxError.setTestLoadFailure(fail ? "No fill" : null);
        StandInAd.setTestLoadFails(fail);
    }

    static void idle(long millis) {
        // Moves the looper's clock forward and runs every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app goes to the background for that long and comes back. */
    static void background(ActivityController<AppActivity> controller, long millis) {
        // The activity goes through pause and stop, the app stays in the background for the given
        // time, then it comes back with restart, resume and window focus.
        controller.pause().stop();
        idle(millis);
        controller.restart().resume();
        controller.windowFocusChanged(true);
        // Two seconds for whatever the return starts, such as an open ad showing and closing.
        idle(2000);
    }

    /** Whether a stand-in (analytics, Adjust, Unity, ...) logged a line holding this text. */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("StandIn").stream().anyMatch(log -> log.msg.contains(text));
    }

    static long timesLogged(String text) {
        // Counts matching lines rather than stopping at the first one, as logged does.
        return ShadowLog.getLogsForTag("StandIn").stream().filter(log -> log.msg.contains(text)).count();
    }

    static long count(String call) {
        // Matches whole calls exactly, unlike the substring checks on log lines.
        return GameConsole.calls.stream().filter(call::equals).count();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the type up through its superclasses. The first class declaring the name
        // wins, so a subclass field hides a superclass field of the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Opens private fields to reads and writes.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // the superclass's
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
