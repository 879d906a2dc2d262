/*
 * Holds a camera's connection settings parsed from one JSON object; readJson overwrites every
 * field, and the getters expose the results.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class CameraConfig implements JsonModel {
    private String url;
    private String deviceIdHash;
    private int deviceId;
    private String lensType;
    private int retryCount;
    private int interval;

    @Override
    public void readJson(JSONObject object) {
        // A missing url or lens_type stays null, while a missing device_id_hash becomes an empty
        // string and missing numbers become 0, so callers must check the two kinds of string
        // differently.
        url = object.optString("url", null);
        deviceId = object.optInt("device_id");
        deviceIdHash = object.optString("device_id_hash");
        lensType = object.optString("lens_type", null);
        retryCount = object.optInt("retry");
        interval = object.optInt("interval");
    }

    public String getUrl() {
        return url;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public String getLensType() {
        return lensType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getInterval() {
        return interval;
    }
}
