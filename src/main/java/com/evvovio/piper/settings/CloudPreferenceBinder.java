/*
 * Binds preference keys to JSON field names and turns each change of a bound preference into a
 * one-field request body. Subclasses reshape the value through toFieldValue.
 */
package com.evvovio.piper.settings;

import android.preference.Preference;

import com.evvovio.piper.api.JSONRequest;
import com.evvovio.piper.api.RequestProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a changed preference to the cloud or the device: each bound preference key names a JSON
 * field, and a change goes out as {field: value} in a fresh request from the provider. The local
 * change is always accepted.
 */
public class CloudPreferenceBinder implements Preference.OnPreferenceChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(CloudPreferenceBinder.class);

    private final RequestProvider provider;
    /**
     * Preference key to JSON field; binding the same key again replaces the earlier field.
     */
    private final Map<String, String> fields = new HashMap<>();

    public CloudPreferenceBinder(RequestProvider provider) {
        this.provider = provider;
    }

    public void bindField(String key, String field) {
        fields.put(key, field);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Changes to keys never passed to bindField send nothing.
        String field = fields.get(preference.getKey());
        if (field != null) {
            JSONRequest request = provider.createRequest();
            // When the provider gives no request, the change is dropped without a log entry.
            if (request != null) {
                try {
                    // JSONObject.put throws for a non-finite number, which is logged and not sent.
                    request.withBody(new JSONObject().put(field, toFieldValue(newValue))).execute();
                } catch (JSONException e) {
                    LOG.error("could not send {}", field, e);
                }
            }
        }
        return true;
    }

    /**
     * The value sent for a preference value; the same by default.
     */
    protected Object toFieldValue(Object value) {
        return value;
    }
}
