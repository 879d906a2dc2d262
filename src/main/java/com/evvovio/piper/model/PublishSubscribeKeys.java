/*
 * Holds a publish key and a subscribe key read from JSON; each stays null when its key is absent.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class PublishSubscribeKeys implements JsonModel {
    public String publishKey;
    public String subscribeKey;

    @Override
    public void readJson(JSONObject json) {
        publishKey = json.optString("publish_key", null);
        subscribeKey = json.optString("subscribe_key", null);
    }
}
