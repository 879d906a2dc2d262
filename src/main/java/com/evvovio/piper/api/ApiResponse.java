/*
 * Wraps the status code, headers and parsed body of one response and answers questions about it
 * without throwing. A missing body, payload or key gives null, 0 or false, and the handle methods
 * then leave the model untouched.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.model.JsonListModel;
import com.evvovio.piper.model.JsonModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed API response. The payload is the body's "data" member when it has one (an object or,
 * for lists, an array), otherwise the body itself; the keyed getters read the payload object.
 */
public class ApiResponse {

    private final int statusCode;
    private final Map<String, String> headers;
    private final JSONObject json;

    public ApiResponse(int statusCode, Map<String, String> headers, JSONObject json) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.json = json;
    }

    /**
     * True for any 2xx status.
     */
    public boolean isOk() {
        // For example 204 counts as OK, but 304 does not.
        return statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body's "message", or its "result" when it has no message, or null.
     */
    public String getResultMessage() {
        if (json == null) {
            return null;
        }
        return json.has("message") ? json.optString("message") : json.optString("result", null);
    }

    public JSONObject getData() {
        if (json == null) {
            return null;
        }
        // When "data" is present but is not an object, such as the array of a list response, this
        // returns null, and every keyed getter falls back to null, 0 or false. When "data" is
        // absent, as in {"name":"x"}, getString("name") still reads "x" from the body.
        return json.has("data") ? json.optJSONObject("data") : json;
    }

    public JSONArray getDataArray() {
        return json == null ? null : json.optJSONArray("data");
    }

    /**
     * Null when the key is absent or null.
     */
    public String getString(String key) {
        JSONObject data = getData();
        // isNull covers both an absent key and an explicit JSON null, so neither is turned into a
        // string.
        return (data == null || data.isNull(key)) ? null : data.optString(key);
    }

    /**
     * 0 when the key is absent or not a number.
     */
    public int getInt(String key) {
        JSONObject data = getData();
        return data == null ? 0 : data.optInt(key);
    }

    public boolean hasArray(String key) {
        JSONObject data = getData();
        return data != null && data.optJSONArray(key) != null;
    }

    public void handleObject(JsonModel model) {
        JSONObject data = getData();
        if (data != null) {
            model.readJson(data);
        }
    }

    public void handleArray(JsonListModel model) {
        JSONArray array = getDataArray();
        if (array != null) {
            model.readJsonArray(array);
        }
    }

    /**
     * A null key reads the payload array itself.
     */
    public void handleArray(String key, JsonListModel model) {
        if (key == null) {
            handleArray(model);
        } else if (hasArray(key)) {
            // hasArray has already shown that the payload object and its array exist, so getData()
            // is non-null here.
            model.readJsonArray(getData().optJSONArray(key));
        }
    }

    @Override
    public String toString() {
        // For example "404 null" when there was no body.
        return statusCode + " " + json;
    }
}
