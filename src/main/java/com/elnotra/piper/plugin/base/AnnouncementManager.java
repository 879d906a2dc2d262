/*
 * Process-wide singleton. It gates every announcement on a setup date in the default preferences,
 * then asks each registered plugin for its announcements and keeps the best candidate.
 * hasPendingAnnouncement and showPendingAnnouncement each search afresh, so the result can change
 * between the two calls. Showing stores the current time under the announcement's own preference
 * key, the value BaseAnnouncement.wasShownRecently reads.
 */
package com.elnotra.piper.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnotra.piper.plugin.Announcement;
import com.elnotra.piper.plugin.Plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the plugins' announcements, the one of highest priority first, once the account has a
 * Piper (its first handshake with a device records the setup date).
 */
public class AnnouncementManager {
    private static final Logger LOG = LoggerFactory.getLogger(AnnouncementManager.class);

    private static final String SETUP_DATE_KEY = "ANNOUNCEMENT_SETUP_DATE";
    private static final AnnouncementManager instance = new AnnouncementManager();

    public static AnnouncementManager getInstance() {
        return instance;
    }

    /**
     * Records now as the setup date, unless one is recorded already.
     */
    public void markSetupDateUnset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the first call writes, so later handshakes keep the original date.
        if (!prefs.contains(SETUP_DATE_KEY)) {
            prefs.edit().putLong(SETUP_DATE_KEY, System.currentTimeMillis()).apply();
        }
    }

    public boolean hasPendingAnnouncement(Activity activity) {
        return findPending(activity) != null;
    }

    /**
     * Opens the pending announcement's screen and records it as shown.
     */
    public void showPendingAnnouncement(Activity activity) {
        Announcement announcement = findPending(activity);
        if (announcement != null) {
            LOG.info("showing {}", announcement.getPreferenceKey());
            // The time is written before the activity starts; apply saves it in the background.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putLong(announcement.getPreferenceKey(), System.currentTimeMillis())
                    .apply();
            activity.startActivity(new Intent(activity, announcement.getActivityClass()));
        }
    }

    private Announcement findPending(Context context) {
        // Without a setup date nothing is pending, whatever the plugins offer.
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(SETUP_DATE_KEY)) {
            return null;
        }
        Announcement pending = null;
        for (Plugin plugin : PluginRegistry.getInstance().getPlugins()) {
            for (Announcement announcement : plugin.getAnnouncements(context)) {
                // The strict greater-than keeps the earliest of equal priorities, in plugin
                // registration order: with priorities 5, 9, 9 the first 9 wins.
                if (announcement.shouldShow(context)
                        && (pending == null || announcement.getPriority() > pending.getPriority())) {
                    pending = announcement;
                }
            }
        }
        return pending;
    }
}
