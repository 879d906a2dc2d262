/*
 * Keeps two notification flags in memory and mirrors them in SharedPreferences. load reads them at
 * construction, update takes new values from server JSON, and save writes them back.
 */
package com.elnotra.piper.features;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Synchronization model for the features available to this device/account.
 */
public class FeatureSettings {

    private SharedPreferences prefs;

    private boolean notifyPhone;

    private boolean notifyText;

    public FeatureSettings(SharedPreferences prefs) {
        this.prefs = prefs;
        load();
    }

    public boolean isNotifyText() {
        return notifyText;
    }

    public boolean isNotifyPhone() {
        return notifyPhone;
    }

    public void save() {
        prefs.edit().putBoolean("FeatureModel.Notify.Phone", notifyPhone)
                    .putBoolean("FeatureModel.Notify.Text", notifyText)
                    .apply();
    }

    public void load() {
        // Both flags default to true when nothing has been stored.
        notifyPhone = prefs.getBoolean("FeatureModel.Notify.Phone", true);
        notifyText = prefs.getBoolean("FeatureModel.Notify.Text", true);
    }

    public void update(JSONObject json) {
        // The flags change only when a "features" object containing a "notify" object is present;
        // otherwise the stored values remain.
        JSONObject featureJson = json.optJSONObject("features");
        if (featureJson != null) {
            JSONObject notifyJson = featureJson.optJSONObject("notify");
            if (notifyJson != null) {
                // optBoolean returns false for a missing key, so {"notify":{"phone":true}} turns
                // text notifications off.
                notifyPhone = notifyJson.optBoolean("phone");
                notifyText = notifyJson.optBoolean("text");
                // save uses apply(), so the fields change at once while the write to disk happens
                // asynchronously.
                save();
            }
        }
    }

}
