/*
 * Every plugin gets each app_config through PluginRegistry.dispatchConfig, whether or not
 * isEnabled is true; the registry skips null settings lists and returns the first non-null
 * requester.
 */
package com.elnotra.piper.plugin;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * An optional part of the app that the server's app_config switches on and that can add
 * announcements, notification actions, settings headers and requesters.
 */
public interface Plugin {
    boolean isEnabled();

    void applyConfig(JSONObject json);

    /**
     * Must not return null: AnnouncementManager loops over it directly.
     */
    List<Announcement> getAnnouncements(Context context);

    /**
     * May be null.
     */
    List<Menu2> getMenus();

    /**
     * May be null.
     */
    List<SettingsEntry> getSettingsEntries();

    /**
     * Null when the plugin has no requester with this id.
     */
    Requester findRequester(String id);
}
