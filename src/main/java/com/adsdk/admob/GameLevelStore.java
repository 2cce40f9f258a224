/*
 * Caches the game level in memory and saves it in a preferences file. init must run before
 * setGameLevel has any effect; it loads the saved level once, and later calls to init are ignored.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the game level in shared preferences.
 */
public class GameLevelStore {
    public static volatile GameLevelStore instance;

    public SharedPreferences preferences;
    public boolean initialized;
    public int gameLevel = 0;

    public static GameLevelStore getInstance() {
        if (instance == null) {
            synchronized (GameLevelStore.class) {
                if (instance == null) {
                    instance = new GameLevelStore();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Repeat calls return early, so the level is read from disk only once.
        if (initialized) return;
        preferences = context.getSharedPreferences("OxSDK_common_key_values", Context.MODE_PRIVATE);
        loadGameLevel();
        initialized = true;
    }

    public final void loadGameLevel() {
        // Requires preferences to be set; a call before init throws NullPointerException.
        this.gameLevel = preferences.getInt("game_level", 0);
    }

    public void setGameLevel(int level) {
        // Before init, neither the memory value nor the file changes. An unchanged level skips the
        // write.
        if (this.gameLevel != level && preferences != null) {
            this.gameLevel = level;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("game_level", level).apply();
        }
    }

    public int getGameLevel() {
        // Returns 0 until init loads a saved value or a level is set.
        return gameLevel;
    }
}
