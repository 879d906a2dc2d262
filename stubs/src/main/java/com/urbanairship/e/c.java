// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship.e;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Urban Airship JSON map and its builder.
 */
public class c {

    private final Map<String, Object> values;

    private c(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static a_2 a() {
        return new a_2();
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }

    public static class a_2 {

        private final Map<String, Object> values = new LinkedHashMap<>();

        public a_2 a(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public c a() {
            return new c(values);
        }
    }
}
