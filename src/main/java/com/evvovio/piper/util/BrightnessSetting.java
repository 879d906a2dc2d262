/*
 * Keeps one choice from a fixed table of brightness offsets. It loads the chosen index from
 * SharedPreferences under a key built from an identifier and writes it back on save. Without an
 * identifier, key stays null and the level is never persisted.
 */
package com.evvovio.piper.util;

import android.content.SharedPreferences;

public class BrightnessSetting {

    public BrightnessSetting(String identifier, SharedPreferences prefs) {
        // Six levels give (6 / 2) - 1 = 2, so the default is index 2, whose offset is 0.
        final int defaultIndex = (levels.length / 2) - 1;

        if (identifier == null) {
            this.level = defaultIndex;
        } else {

            this.key = identifier;
            String levelKey = keyFor(identifier);
            if (levelKey == null) {
                this.level = defaultIndex;
            } else {
                this.level = prefs.getInt(levelKey, defaultIndex);
            }

        }
    }
    
    private static final String keyFor(String key) {
        return "VIDEO_BRIGHTNESS_" + key;
    }

    private String key;

    private static final int[] levels = { -15, -10, 0, 10, 30, 50 };
    private int level;

    
    public int getLevelCount() {
        return levels.length;
    }
    
    public int getLevel() {
        return level;
    }

    /**
     * Callers must keep the value within 0 to getLevelCount() - 1, since getBrightness indexes the
     * table with it directly.
     */
    public void setLevel(int value) {
        this.level = value;
    }

    public int getBrightness() {
        return levels[getLevel()];
    }

    public void save(SharedPreferences prefs) {
        if (key != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt(keyFor(key), level);
            prefsEditor.apply();
        }
    }

}
