// Stand-in for the game's C++ side (the Cocos2d-x game is not here). It starts App and AppActivity
// under Robolectric, then reads one JNI call per line from standard input, e.g.
//   Sugar onFirebaseEvent level_start
//   SugarAds showAd 1 level_end
// makes the call, lets the main looper run and prints what it returned. The game's side of the
// shell's native methods is answered by the shadows below: callbacks print "game <- name(args)",
// queries answer from state that input lines can set ("set getUserId 7", "set getIapItemType.sku 1").
// Other lines: "pause" / "resume" (the app goes to the background and back), "wait MS" (time passes),
// "quit". A wrong line prints an error and the console goes on. State read before the app starts (getIapItems,
// getIapItemType) can be given as system properties: -Dgame.getIapItems=a,b -Dgame.getIapItemType.a=1.
// It also starts the game's purchase server stand-in (PurchaseServer) at the settings' port.
package com.union.game.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.teltano.ad.AdProvider;
import com.teltano.ad.OpenAd;
import com.teltano.ad.SugarAds;
import com.teltano.iap.GooglePayV2;
import com.teltano.sugar.Sugar;
import com.union.game.AppActivity;
import com.union.game.R;
import com.union.game.server.PurchaseServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// Its shadows are listed in robolectric.properties, so tests run with the same game side.
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    private static final String[] PACKAGES = {"com.teltano.sugar.", "com.teltano.ad.", "com.teltano.iap.", "com.teltano.stats."};
    /** What the game answers to the shell's queries; "name" or "name.argument" to a value. */
    public static final Map<String, String> state = new HashMap<>();
    /** Every callback the game got, as printed. */
    public static final List<String> calls = new ArrayList<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = new JUnitCore().run(Request.method(GameConsole.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    /** Starts the program as Android does: App and its content providers, then the launcher activity, shown and focused. */
    @SuppressWarnings("unchecked")
    public static ActivityController<AppActivity> start() {
        Context app = RuntimeEnvironment.getApplication();
        PurchaseServer.start(URI.create(app.getString(R.string.check_purchase_url)).getPort());
        System.getProperties().forEach((k, v) -> { if (k.toString().startsWith("game.")) state.putIfAbsent(k.toString().substring(5), v.toString()); });
        try {
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(p.name), p.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> controller = start();
        System.out.println("started " + controller.get().getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.isBlank()) continue;
            try {
                execute(controller, line.trim());
            } catch (Throwable t) {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                System.out.println("error: " + cause);
            }
        }
    }

    private static void execute(ActivityController<AppActivity> controller, String line) throws Exception {
        List<String> words = split(line);
        switch (words.get(0)) {
            case "pause":
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                controller.windowFocusChanged(true);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words.get(1))));
                break;
            case "set":
                state.put(words.get(1), words.size() > 2 ? words.get(2) : "");
                break;
            default:
                System.out.println("-> " + format(call(words)));
        }
        idle();
    }

    /** Calls a public static method: class (simple name in the shell's packages, or full), method, arguments. */
    public static Object call(List<String> words) throws Exception {
        Class<?> type = findClass(words.get(0));
        List<String> args = words.subList(2, words.size());
        List<Method> candidates = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(words.get(1)) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.size()) {
                candidates.add(m);
            }
        }
        // a typed overload first (setUserProperty(String, int) before (String, String))
        candidates.sort(Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(p -> p == String.class).count()));
        for (Method m : candidates) {
            Object[] values = convert(m.getParameterTypes(), args);
            if (values != null) {
                Object result = m.invoke(null, values);
                return m.getReturnType() == void.class ? "ok" : result;
            }
        }
        throw new IllegalArgumentException("no method " + words.get(1) + " with " + args.size() + " argument(s) in " + type.getName());
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) return Class.forName(name);
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                String a = args.get(i);
                Class<?> t = types[i];
                if (t == String.class) values[i] = a.equals("null") ? null : a;
                else if (t == int.class) values[i] = Integer.parseInt(a);
                else if (t == long.class) values[i] = Long.parseLong(a);
                else if (t == float.class) values[i] = Float.parseFloat(a);
                else if (t == double.class) values[i] = Double.parseDouble(a);
                else if (t == boolean.class && (a.equals("true") || a.equals("false"))) values[i] = Boolean.parseBoolean(a);
                else return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    /** Words split at spaces; 'single quotes' keep a word with spaces (JSON keeps its double quotes). */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }

    private static String format(Object value) {
        if (value instanceof Object[]) return Arrays.toString((Object[]) value);
        if (value instanceof byte[]) return ((byte[]) value).length + " bytes";
        return String.valueOf(value);
    }

    static void callback(String name, Object... args) {
        StringBuilder sb = new StringBuilder("game <- ").append(name).append('(');
        for (int i = 0; i < args.length; i++) sb.append(i > 0 ? ", " : "").append(format(args[i]));
        String text = sb.append(')').toString();
        calls.add(text);
        System.out.println(text);
    }

    private static String query(String name, Object arg, String defaultValue) {
        String v = arg != null ? state.get(name + "." + arg) : null;
        if (v == null) v = state.get(name);
        return v != null ? v : defaultValue;
    }

    static String string(String name, Object arg, String defaultValue) {
        return query(name, arg, defaultValue);
    }

    static int integer(String name, Object arg, int defaultValue) {
        return Integer.parseInt(query(name, arg, String.valueOf(defaultValue)));
    }

    static boolean bool(String name, Object arg, boolean defaultValue) {
        return Boolean.parseBoolean(query(name, arg, String.valueOf(defaultValue)));
    }

    /** The game's native library is this console: nothing to load. */
    @Implements(Cocos2dxActivity.class)
    public static class GameLibrary extends ShadowActivity {
        /**
         * Empty, unlike Cocos2d-x, whose version loads the native library named by the manifest's
         * android.app.lib_name metadata.
         */
        @Implementation
        protected void onLoadNativeLibraries() {
        }
    }

    @Implements(Sugar.class)
    public static class GameSugar {
        @Implementation public static void reportSNEvent(String type) { callback("reportSNEvent", type); }
        @Implementation public static String getAdjustEventToken(String eventName) { return string("getAdjustEventToken", eventName, ""); }
        @Implementation public static boolean shouldReportAdRevenueWithinNDays(String event, int days) { return bool("shouldReportAdRevenueWithinNDays", event, true); }
        @Implementation public static boolean isInstallReferrerReported() { return bool("isInstallReferrerReported", null, false); }
        @Implementation public static int getUserId() { return integer("getUserId", null, 1); }
        @Implementation public static void reportInstallReferrer(String installReferrer) { callback("reportInstallReferrer", installReferrer); }
        @Implementation public static boolean isMusicOn() { return bool("isMusicOn", null, true); }
        @Implementation public static String getUserToken() { return string("getUserToken", null, ""); }
        @Implementation public static String getPrivacyUrl() { return string("getPrivacyUrl", null, ""); }
        @Implementation public static void onImagePicked(String cbId, int status) { callback("onImagePicked", cbId, status); }
        @Implementation public static void onImageSaved(int status) { callback("onImageSaved", status); }
        @Implementation public static void onFacebookSignInRsp(String id, String name, String email, String token) { callback("onFacebookSignInRsp", id, name, email, token); }
        @Implementation public static void onGoogleSignInRsp(String id, String name, String email, String token) { callback("onGoogleSignInRsp", id, name, email, token); }
        @Implementation public static boolean shouldReportFacebook(String event) { return bool("shouldReportFacebook", event, false); }
        @Implementation public static String[] getIapItems() { String v = string("getIapItems", null, ""); return v.isEmpty() ? new String[0] : v.split(","); }
        @Implementation public static int getIapItemType(String iapItem) { return integer("getIapItemType", iapItem, 0); }
        @Implementation public static void onPayResult(String iapItem, boolean valid, int errorCode, String errorMsg) { callback("onPayResult", iapItem, valid, errorCode, errorMsg); }
        @Implementation public static void setSubscriptionExpired(String sub, boolean expired) { callback("setSubscriptionExpired", sub, expired); }
        @Implementation public static void onIapRestoreFinish() { callback("onIapRestoreFinish"); }
        @Implementation public static void initThinkingUserProperties() { callback("initThinkingUserProperties"); }
        @Implementation public static void trackFirebaseToken(String firebaseToken) { callback("trackFirebaseToken", firebaseToken); }
        @Implementation public static void trackFirebaseAnalyticsId() { callback("trackFirebaseAnalyticsId"); }
        @Implementation public static void reportSNEventWithParams(String key, String value) { callback("reportSNEventWithParams", key, value); }
        @Implementation public static void openUrl(String url) { callback("openUrl", url); }
    }

    @Implements(SugarAds.class)
    public static class GameSugarAds {
        @Implementation public static int canShowOpenAd() { return integer("canShowOpenAd", null, 0); }
        @Implementation public static int getInstalledDays() { return integer("getInstalledDays", null, 0); }
        @Implementation public static boolean isAdEnabled() { return bool("isAdEnabled", null, true); }
    }

    @Implements(AdProvider.class)
    public static class GameAdProvider {
        @Implementation protected static void onRewardAdClosed() { callback("onRewardAdClosed"); }
        @Implementation protected static void onRewardAdCompleted() { callback("onRewardAdCompleted"); }
        @Implementation protected static void onRewardAdFailed() { callback("onRewardAdFailed"); }
        @Implementation protected static void onRewardAdStarted() { callback("onRewardAdStarted"); }
        @Implementation protected static void onRewardAdShowing() { callback("onRewardAdShowing"); }
        @Implementation protected static void onInterstitialShowing() { callback("onInterstitialShowing"); }
        @Implementation protected static void onInterstitialClosed() { callback("onInterstitialClosed"); }
        @Implementation public static boolean isRewardAd(int type) { return bool("isRewardAd", type, type == 2); }
    }

    @Implements(OpenAd.class)
    public static class GameOpenAd {
        @Implementation protected static void onOpenAdClosed() { callback("onOpenAdClosed"); }
        @Implementation protected static void onOpenAdShowing() { callback("onOpenAdShowing"); }
    }

    @Implements(GooglePayV2.class)
    public static class GameGooglePayV2 {
        @Implementation protected static void notifyPurchaseResult(String productId, int errCode, String errMsg, String exData) { callback("notifyPurchaseResult", productId, errCode, errMsg, exData); }
        @Implementation protected static void notifyRestoreFinished() { callback("notifyRestoreFinished"); }
        @Implementation protected static void uploadSubscribeToken(String productID, String token) { callback("uploadSubscribeToken", productID, token); }
        @Implementation protected static void verifyPurchaseToken(String productId, String token) { callback("verifyPurchaseToken", productId, token); }
    }
}
