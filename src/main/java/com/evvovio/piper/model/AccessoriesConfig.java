/*
 * Keeps one lazily created, process-wide accessories configuration; readJson stores the purchase
 * URL and forwards the whole JSON to the plugin registry.
 */
package com.evvovio.piper.model;

import com.elnotra.piper.plugin.base.PluginRegistry;

import org.json.JSONObject;

public class AccessoriesConfig implements JsonModel {
    private static AccessoriesConfig instance;

    private String buyAccessoriesUrl;

    public synchronized static AccessoriesConfig getInstance() {
        if (instance == null) {
            instance = new AccessoriesConfig();
        }
        return instance;
    }

    @Override
    public void readJson(JSONObject json) {
        this.buyAccessoriesUrl = json.optString("buy_accessories_url");
        PluginRegistry.getInstance().dispatchConfig(json);
    }

    public boolean hasBuyAccessoriesUrl() {
        // optString yields an empty string for an absent key, so the length test, not the null
        // test, is what reports a missing URL.
        return this.buyAccessoriesUrl != null && this.buyAccessoriesUrl.length() > 0;
    }

    public String getBuyAccessoriesUrl() {
        return this.buyAccessoriesUrl;
    }
}
