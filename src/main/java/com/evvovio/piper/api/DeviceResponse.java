/*
 * Adds device API names on top of ApiResponse. Most are aliases, and the rest read nested objects
 * or raw values from the same payload.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.JsonModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * A parsed response of the device API, read the same way as an {@link ApiResponse}.
 */
public class DeviceResponse extends ApiResponse {

    public DeviceResponse(int statusCode, Map<String, String> headers, JSONObject json) {
        super(statusCode, headers, json);
    }

    public boolean isSuccessful() {
        return isOk();
    }

    public Object getValue(String key) {
        JSONObject data = getData();
        // opt returns the raw value: a JSONObject, JSONArray, number, boolean, string, or
        // JSONObject.NULL for an explicit null.
        return data == null ? null : data.opt(key);
    }

    public String getStringOrNull(String key) {
        return getString(key);
    }

    public boolean hasObject(String key) {
        JSONObject data = getData();
        return data != null && data.optJSONObject(key) != null;
    }

    /**
     * A null key reads the payload object itself.
     */
    public void handleObject(String key, JsonModel model) {
        if (key == null) {
            handleObject(model);
        } else if (hasObject(key)) {
            // hasObject has already shown that the payload and its nested object exist.
            model.readJson(getData().optJSONObject(key));
        }
    }

    public void readDevice(Device device) {
        handleObject(device);
    }
}
