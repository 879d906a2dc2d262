/*
 * Decodes the middle, payload segment of a JWT into JSON and reads the account uuid from it; the
 * header and signature segments are not used.
 */
package com.elnotra.piper.common.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtParser {

    private final JSONObject json;

    public JwtParser(String token) throws JwtException {
        json = decode(token);
    }

    private static JSONObject decode(String jwt) throws JwtException {
        String[] parts = jwt.split("\\.");
        // Exactly three dot-separated parts are required, so inputs such as "a.b" or "" throw
        // JwtException.
        if (parts.length != 3) {
            throw new JwtException();
        }

        // JWTs are base64 URL-encoded without padding, so modify the string to pad it
        byte[] result = Base64.decode(pad(parts[1]), Base64.URL_SAFE);

        // Only JSON errors in the decoded payload are turned into JwtException here.
        try {
            return new JSONObject(new String(result));
        } catch (JSONException e) {
            throw new JwtException();
        }
    }

    private static String pad(String input) {
        int length = input.length();
        int unpadded = length % 4;
        // Pads the length up to a multiple of 4: length 10 leaves 2, so "==" is appended; length
        // 11 gets "=", and length 9 gets "===".
        if (unpadded != 0) {
            String padding = "===";
            padding = padding.substring(0, 4 - unpadded);
            input += padding;
        }
        return input;
    }

    public String getAccountUuid() throws JwtException {
        try {
            // Expects a payload shaped like {"account":{"uuid":...}}; a missing object or key
            // throws JwtException.
            return json.getJSONObject("account").getString("uuid");
        } catch (JSONException e) {
            throw new JwtException();
        }
    }

}
