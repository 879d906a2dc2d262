/*
 * Wraps SharedPreferences so that several writes share one editor, created on the first put and
 * kept until commit. Float arrays are stored as comma-joined strings.
 */
package com.evvovio.piper.util;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceStore {

    private static final Logger log = LoggerFactory.getLogger(PreferenceStore.class);

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private void ensureEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
    }

    /**
     * A null key or value is ignored. {1.5f, 2f} is stored as "1.5,2.0," with a trailing comma.
     */
    public void putFloatArray(String key, float[] value) {

        if (key != null && value != null) {
            ensureEditor();

            StringBuilder sb = new StringBuilder();
            for (float f : value) {
                sb.append(f);
                sb.append(",");
            }

            editor.putString(key, sb.toString());
        }
    }

    public void putInt(String key, int value) {
        ensureEditor();
        editor.putInt(key, value);
    }

    /**
     * A put must come first, since the editor is only created there; values read back through
     * preferences reflect pending puts only after this commit.
     */
    public boolean commit() {
        return editor.commit();
    }

    public float[] getFloatArray(String key) {

        String flat = preferences.getString(key, "");

        float[] values;
        // split drops trailing empty fields, so "1.5,2.0," yields two. A missing key gives "",
        // whose single empty field fails to parse, so the result is null.
        String[] fields = flat.split(",");
        values = new float[fields.length];

        try {
            for (int i = 0; i < fields.length; i++) {
                values[i] = Float.parseFloat(fields[i]);
            }
        } catch (NumberFormatException ex) {
            log.error("NumberFormatException parsing FloatArray: key={}, value={}", key, flat);
            values = null;
        }

        return values;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

}
