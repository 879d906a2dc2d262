/*
 * Moves an old video-quality preference, stored as a bitrate, to a new key that stores a ladder
 * index. The ladder is built once from the given profile. migrateLegacyPreference converts the
 * value, writes the new key and removes the old one in a single apply. After it has run once,
 * later calls find the new key and do nothing.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyPreferenceMigrator {

    Logger log = LoggerFactory.getLogger(getClass());
    
    Context context;
    VideoBitrateLadder ladder;
    String newKey;
    String legacyKey;
    
    public LegacyPreferenceMigrator(Context ctx, VideoBitrateLadder.VideoQualityProfile profile, String newKey, String legacyKey) {
        this.context = ctx;
        this.newKey = newKey;
        this.legacyKey = legacyKey;
        this.ladder = VideoBitrateLadder.fromProfile(profile);
    }
    
    public void migrateLegacyPreference() {
    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int nativeQuality = prefs.getInt(newKey, -1);
        if (nativeQuality == -1) {
            int oldQuality = prefs.getInt(legacyKey, -1);
            if (oldQuality != -1) {
                int oldKbps = oldQuality;
                // With the v1Wifi ladder (300000 to 2000000 in 11 steps), a stored 1000000 becomes
                // index 5, the first step of 1150000 or more.
                int newQuality = ladder.indexFor(oldKbps);
                log.info("legacy preference found at {}. converted {} to {} (out of {}).", legacyKey, oldKbps, newQuality, ladder.getLevelCount());                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(newKey, newQuality).remove(legacyKey).apply();
            }
        }
        
    }

}
