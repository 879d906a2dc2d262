/*
 * Device state for an on/off switch that is only read: the JSON "value" sets the flag, nothing is
 * written back, and merging copies the flag from another BinarySwitch.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class BinarySwitch extends DeviceState {
    private boolean on;

    @Override
    public void readJson(JSONObject json) {
        super.readJson(json);
        String value = json.optString("value", "0");
        // Any value other than the exact string "0" counts as on, e.g. "1" or "255"; a missing key
        // defaults to "0" and reads as off.
        boolean isOn = !"0".equals(value);
        setOn(isOn);
    }

    @Override
    public JSONObject toJson() {
        // binary switches have no controls to write
        return null;
    }

    @Override
    public boolean hasControls() {
        return false;
    }
    public void setOn(boolean on) {
        this.on = on;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void applyUpdate(JSONObject statusUpdate) {
        //No op
    }

    @Override
    public void mergeFrom(DeviceState source) {
        if(source instanceof BinarySwitch) {
            BinarySwitch binarySwitch = (BinarySwitch) source;
            this.on = binarySwitch.on;
        }
    }

}
