/*
 * Lets an announcement check the time AnnouncementManager stored for it; shouldShow and the rest
 * of Announcement are left to subclasses.
 */
package com.elnotra.piper.plugin.base;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elnotra.piper.plugin.Announcement;

/**
 * An announcement whose last showing is kept in the default preferences under its preference key
 * (written by {@link AnnouncementManager}).
 */
public abstract class BaseAnnouncement implements Announcement {

    /**
     * Thirty days.
     */
    private static final long RECENT_MS = 30L * 24 * 60 * 60 * 1000;

    public boolean wasShownRecently(Context context) {
        long shown = PreferenceManager.getDefaultSharedPreferences(context).getLong(getPreferenceKey(), 0);
        // A stored 0, the default, means never shown. The window is 2,592,000,000 ms, beyond int
        // range, which is why the constant is a long.
        return shown > 0 && System.currentTimeMillis() - shown < RECENT_MS;
    }
}
