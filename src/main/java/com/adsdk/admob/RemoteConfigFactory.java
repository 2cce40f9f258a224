/*
 * Builds remote config readers by source type, from a singleton created on first use. Firebase
 * gives a FirebaseRemoteConfigReader. URL has no reader and returns null, so callers must check
 * the result. createDefault picks Firebase.
 */
package com.adsdk.admob;

public class RemoteConfigFactory {
    public enum ConfigSourceType {
        Firebase,
        URL;

        /**
         * Returns a new array on every call, so a caller can change it without affecting others.
         */
        public static ConfigSourceType[] allTypes() {
            return new ConfigSourceType[] {
                    Firebase,
                    URL
            };
        }
    }

    public static RemoteConfigFactory instance;

    public synchronized static RemoteConfigFactory getInstance() {
        if (instance == null) {
            instance = new RemoteConfigFactory();
        }
        return instance;
    }

    public RemoteConfigReader create(ConfigSourceType configType) {
        RemoteConfigReader remoteConfig = null;
        switch (configType) {
            case Firebase:
                    remoteConfig = new FirebaseRemoteConfigReader();
                break;
            case URL:
                break;
        }
        return remoteConfig;
    }

    public RemoteConfigReader createDefault() {
        return create(ConfigSourceType.Firebase);
    }
}
