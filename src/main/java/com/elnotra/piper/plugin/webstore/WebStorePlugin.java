/*
 * Supplies a single buy-accessories announcement once a non-empty URL has been configured, and
 * nothing else. applyConfig reads the URL from the JSON key buy_accessories_url and isEnabled
 * checks it. getAnnouncements consults isEnabled on every call, so it returns an empty list until
 * a URL is set.
 */
package com.elnotra.piper.plugin.webstore;

import android.content.Context;

import com.elnotra.piper.plugin.Announcement;
import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.Requester;
import com.elnotra.piper.plugin.SettingsEntry;
import com.elnotra.piper.plugin.base.BasePlugin;
import com.elnotra.piper.plugin.webstore.announcement.BuyAccessoriesAnnouncement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebStorePlugin extends BasePlugin {
    private String buyAccessoriesUrl;

    public void setBuyAccessoriesUrl(String url) {
        buyAccessoriesUrl = url;
    }

    @Override
    public boolean isEnabled() {
        // Null (never configured) and empty both mean disabled. org.json's optString yields an
        // empty string for a missing key, so applying a config without the key turns the plugin
        // off and clears any URL set earlier.
        return buyAccessoriesUrl != null && buyAccessoriesUrl.length() > 0;
    }

    @Override
    public void applyConfig(JSONObject json) {
        setBuyAccessoriesUrl(json.optString("buy_accessories_url"));
    }

    @Override
    public List<Announcement> getAnnouncements(Context context) {
        List<Announcement> announcements = new ArrayList<>();
        if (isEnabled()) {
            announcements.add(new BuyAccessoriesAnnouncement());
        }
        return announcements;
    }

    @Override
    public List<Menu2> getMenus() {
        // Menus, settings entries and requesters all come back as null rather than as empty lists.
        return null;
    }

    @Override
    public List<SettingsEntry> getSettingsEntries() {
        return null;
    }

    @Override
    public Requester findRequester(String id) {
        return null;
    }
}
