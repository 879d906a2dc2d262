// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.json;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Urban Airship JSON map and its builder.
 */
public class JsonMap {

    private final Map<String, Object> values;

    private JsonMap(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Gives the raw stored object, where the Airship map wraps each value in a JsonValue.
     */
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }

    public static class Builder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public JsonMap build() {
            return new JsonMap(values);
        }
    }
}
