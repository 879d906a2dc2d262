package com.evvovio.piper.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Reads a boolean flag that may be stored as 0 or 1; if it is neither,
     * falls back to reading it as a JSON boolean
     */

    public static boolean getBooleanFlag(JSONObject json, String key) {
        // Missing and null keys read as false.
        boolean result = false;
        if (!json.isNull(key)) {
            // -1 marks a value that is not numeric, so the boolean reading below is used for it.
            int flag = json.optInt(key, -1);
            if (flag == 1) {
                result = true;
            } else if (flag == 0) {
                result = false;
            } else {
                result = json.optBoolean(key);
            }
        }
        return result;
    }

    public static void putBooleanFlag(JSONObject json, String key, boolean value)
            throws JSONException {
        // Flags are always written as 1 or 0, the form getBooleanFlag checks first.
        json.put(key, value ? 1 : 0);
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        Long result = null;
        // A missing key, a JSON null and a value that cannot be parsed all return null.
        String val = json.optString(key, "null");
        try {
            if (!"null".equals(val)) {
                result = Long.parseLong(val);
            }
        } catch (NumberFormatException ex) {

        }
        return result;
    }
}
