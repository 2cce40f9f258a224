// Stand-in for Firebase Remote Config (the real SDK is not served here): defaults come from the app's XML resource,
// "fetched" values from the properties file named by the system property remoteconfig.file (none when unset or missing).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private int mLastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private long mFetchTimeMillis = -1;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * Settings are ignored, so no fetch interval or timeout applies, whereas the real call keeps
     * them for later fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        // Needs the default FirebaseApp, which in these stubs exists only after
        // FirebaseApp.getApps has run. Otherwise getInstance throws, the catch below returns a
        // failed Task, and the defaults stay as they were. The real default app is created at
        // process start.
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName()) && key != null) defaults.put(key, value);
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        mDefaults.clear();
        mDefaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    // Nothing fetched is left unactivated: fetchAndActivate() activates what it fetches.
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        String path = System.getProperty("remoteconfig.file");
        Properties fetched = new Properties();
        if (path != null && new File(path).isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                fetched.load(reader);
            } catch (IOException e) {
                mLastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                return Tasks.forException(e);
            }
        }
        mLastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        mFetchTimeMillis = System.currentTimeMillis();
        if (fetched.isEmpty()) return Tasks.forResult(false);
        mActive.clear();
        for (String key : fetched.stringPropertyNames()) mActive.put(key, fetched.getProperty(key));
        return Tasks.forResult(true);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mLastFetchStatus, mFetchTimeMillis);
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        if (mActive.containsKey(key)) return new FirebaseRemoteConfigValue(mActive.get(key), VALUE_SOURCE_REMOTE);
        if (mDefaults.containsKey(key)) return new FirebaseRemoteConfigValue(mDefaults.get(key), VALUE_SOURCE_DEFAULT);
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : mDefaults.keySet()) all.put(key, getValue(key));
        for (String key : mActive.keySet()) all.put(key, getValue(key));
        return all;
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public long getLong(String key) {
        try {
            return getValue(key).asLong();
        } catch (IllegalArgumentException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return getValue(key).asDouble();
        } catch (IllegalArgumentException e) {
            return 0.0;
        }
    }
}
