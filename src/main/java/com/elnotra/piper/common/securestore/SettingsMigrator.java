/*
 * Supplies the default preferences and a new SecurePreferences over the file named after the
 * package with a _secure suffix. migrate copies each listed credential it finds as plain text in
 * the default preferences into that store, then deletes the plain copy. A second run finds nothing
 * and writes nothing.
 */
package com.elnotra.piper.common.securestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the app's stores and moves credentials that older versions kept in the plain default
 * preferences into the secure store.
 */
public class SettingsMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsMigrator.class);

    /**
     * Only these keys move; each keeps its name in the secure store.
     */
    private static final String[] SECURE_KEYS = {
            "USER_API_ID", "USER_API_TOKEN", "USER_ID", "USER_ID_HASH",
            "USER_ACCESS_TOKEN", "USER_REFRESH_TOKEN", "USER_UUID"
    };

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SecurePreferences getSecureStore(Context context) {
        // A new instance on each call; all of them read the same stored salt, so they decrypt
        // alike.
        return new SecurePreferences(context, context.getPackageName() + "_secure");
    }

    public static void migrate(Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SecurePreferences.SecureEditor secureEditor = null;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (String key : SECURE_KEYS) {
            String value = prefs.getString(key, null);
            if (value != null) {
                // The secure store is opened only once a value is found, so with nothing to move
                // no secure file or salt is created.
                if (secureEditor == null) {
                    secureEditor = getSecureStore(context).edit();
                }
                LOG.info("moving {} into the secure store", key);
                secureEditor.putEncryptedString(key, value);
                prefsEditor.remove(key);
            }
        }
        if (secureEditor != null) {
            // The secure copy is committed before the plain one is removed. If the process stops
            // between the two commits, the values sit in both stores and the next run moves them
            // again; they are never in neither.
            secureEditor.commit();
            prefsEditor.commit();
        }
    }
}
