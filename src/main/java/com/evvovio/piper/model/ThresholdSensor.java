/*
 * Extends Rule with a high and a low threshold that travel in a sensors array. readJson pulls them
 * from the entries' data objects, and toJson writes them back as one entry. copyFrom and equals
 * carry them along with the base fields.
 */
package com.evvovio.piper.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule that carries a high and a low threshold, sent to the server as sensor entry "2".
 */
public class ThresholdSensor extends Rule implements JsonModel {
    private static final Logger logger = LoggerFactory.getLogger(ThresholdSensor.class);

    public double highThreshold;
    public double lowThreshold;

    @Override
    public void readJson(JSONObject object) {
        super.readJson(object);

        // A missing sensors array, an entry that is not an object, or data lacking either key
        // throws, is logged and ends the loop. highThreshold may then already hold the new value
        // while lowThreshold keeps its old one.
        try {
            JSONArray sensors = object.getJSONArray("sensors");

            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                JSONObject data = sensor.optJSONObject("data");
                if (data != null) {
                    // the last entry with data wins
                    highThreshold = data.getDouble("highthreshold");
                    lowThreshold = data.getDouble("lowthreshold");
                }
            }
        } catch(JSONException e) {
            logger.error("could not parse {}", object);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Any sensors key set by the base class is replaced below.
        JSONObject map = super.toJson();

        JSONObject data = new JSONObject();
        data.put("highthreshold", highThreshold);
        data.put("lowthreshold", lowThreshold);

        // the thresholds are sent as a single fixed sensor entry with id "2"
        JSONArray sensors = new JSONArray();
        JSONObject sensor = new JSONObject();
        sensor.put("id", "2");
        sensor.put("sensorid", "2");
        sensor.put("data", data);
        sensors.put(sensor);

        map.put("sensors", sensors);
        return map;
    }

    @Override
    public Rule createBlank() {
        return new ThresholdSensor();
    }

    @Override
    public void copyFrom(Rule rule) {
        super.copyFrom(rule);

        // The cast throws ClassCastException when rule is not a ThresholdSensor.
        ThresholdSensor threshold = (ThresholdSensor)rule;
        highThreshold = threshold.highThreshold;
        lowThreshold = threshold.lowThreshold;
    }

    @Override
    public boolean equals(Object o) {
        boolean same = super.equals(o);
        if (same) {
            ThresholdSensor other = (ThresholdSensor)o;
            // Doubles are compared with ==, so NaN thresholds never match and 0.0 equals -0.0.
            same = lowThreshold == other.lowThreshold && highThreshold == other.highThreshold;
        }
        return same;
    }
}
