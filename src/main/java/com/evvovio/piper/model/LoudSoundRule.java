/*
 * Extends the base rule with a smart-sound flag stored inside the rule's sensors array. readJson
 * lets the base class parse the shared fields and then scans the sensors; toJson adds one sensor
 * entry to the base output.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoudSoundRule extends Rule implements JsonModel {
    private static final Logger LOG2 = LoggerFactory.getLogger(LoudSoundRule.class);

    public boolean smartSound = false;

    @Override
    public Rule createBlank() {
        return new LoudSoundRule();
    }

    @Override
    public void copyFrom(Rule rule) {
        super.copyFrom(rule);

        // Throws ClassCastException if the rule is not a LoudSoundRule.
        smartSound = ((LoudSoundRule) rule).smartSound;
    }

    @Override
    public void readJson(JSONObject jData) {
        super.readJson(jData);
        try {
            JSONArray sensors = jData.getJSONArray("sensors");
            // Each sensor with non-null data overwrites smartSound, so the last such sensor
            // decides; with none, the flag keeps its prior value.
            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                if (!sensor.isNull("data")) {
                    JSONObject data = sensor.getJSONObject("data");
                    smartSound = JsonUtils.getBooleanFlag(data, "smartsound");
                }
            }
        } catch (JSONException e) {
            // A missing or malformed sensors array is only logged, and the base fields already
            // parsed stay in place.
            LOG2.error("could not parse {}", jData);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        JSONObject data = new JSONObject();
        JsonUtils.putBooleanFlag(data, "smartsound", smartSound);
        JSONArray sensors = new JSONArray();
        JSONObject sensor = new JSONObject();
        // The single sensor entry always carries these fixed id and sensorid values, with the
        // smartsound flag inside its data object.
        sensor.put("id", "4");
        sensor.put("sensorid", "4");
        sensor.put("data", data);
        sensors.put(sensor);
        json.put("sensors", sensors);

        return json;
    }
}
