/*
 * Device state for a switchable control with two weekly time slots, light settings and temperature
 * settings, each held in a sub-object created once and updated in place. readJson sets the active
 * flag from "value" and, when a "controls" object arrives, reads each sub-object from it; toJson
 * and applyUpdate write only that controls object back. Change tracking spans the nested objects:
 * hasChanged and resetChanges reach into each of them, and mergeFrom copies another control's
 * state and recomputes the changed flag.
 */
package com.evvovio.piper.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleControl extends DeviceState {
    private boolean active;
    private boolean locked = false;
    private boolean hasControls = false;

    private WeekSchedule timeSlot1 = new WeekSchedule();
    private WeekSchedule timeSlot2 = new WeekSchedule();
    private LightSettings lightSettings = new LightSettings();
    private ApplianceSettings temperatureSettings = new ApplianceSettings();

    public static final String[] CONTROL_NAMES = { "time", "light", "temperature" };

    @Override
    public void readJson(JSONObject json) {
        super.readJson(json);

        // setValue is virtual, so a subclass such as LevelControl also records its level from this
        // call.
        setValue(json.optInt("value"));

        JSONObject controlsJson = json.optJSONObject("controls");
        // Without a controls object the sub-objects keep their previous contents and hasControls
        // keeps its previous value.
        if(controlsJson != null) {
            hasControls = true;

            // Each key may be absent, in which case optJSONObject passes null to the sub-object's
            // readJson.
            timeSlot1.readJson(controlsJson.optJSONObject("time"));
            timeSlot2.readJson(controlsJson.optJSONObject("time2"));
            lightSettings.readJson(controlsJson.optJSONObject("light"));
            temperatureSettings.readJson(controlsJson.optJSONObject("temperature"));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject controlsJson = new JSONObject();
        controlsJson.put("time", timeSlot1.toJson());
        controlsJson.put("time2", timeSlot2.toJson());
        controlsJson.put("light", lightSettings.toJson());
        controlsJson.put("temperature", temperatureSettings.toJson());
        root.put("controls", controlsJson);
        return root;
    }

    @Override
    public void applyUpdate(JSONObject statusUpdate) throws JSONException {
        // Controls go into the outgoing update only when hasControls is set, by a readJson that
        // saw a controls object or a mergeFrom from such a control; otherwise statusUpdate is left
        // as it was.
        if(this.hasControls) {
            JSONObject statusControlsJson = this.toJson().optJSONObject("controls");
            statusUpdate.put("controls", statusControlsJson);
        }
    }

    @Override
    public boolean hasControls() {
        return true;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void resetChanges() {
        super.resetChanges();

        timeSlot1.resetChanges();
        timeSlot2.resetChanges();
        temperatureSettings.resetChanges();
        lightSettings.clearChanged();
    }

    @Override
    public boolean isOn() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }

    public WeekSchedule getTimeSlot1() {
        return timeSlot1;
    }

    public WeekSchedule getTimeSlot2() {
        return timeSlot2;
    }

    public LightSettings getLightSettings() {
        return lightSettings;
    }

    public ApplianceSettings getTemperatureSettings() {
        return temperatureSettings;
    }

    public boolean hasSchedule() {
        return timeSlot1.hasChanged() || timeSlot2.hasChanged()
                || lightSettings.isEnabled() || temperatureSettings.isEnabled();
    }

    // schedule can change more deeply than the current setting
    @Override
    public boolean hasChanged() {
        // Both time slots are checked here through hasChanged, while mergeFrom below checks
        // isScheduled.
        return super.hasChanged() || timeSlot1.hasChanged() || timeSlot2.hasChanged() || temperatureSettings.hasChanged() || lightSettings.isChanged();
    }


    @Override
    public void mergeFrom(DeviceState source) {
        if(source instanceof ScheduleControl) {
            ScheduleControl otherContol = (ScheduleControl) source;
            // hasControls is copied too, so after a merge applyUpdate sends controls exactly when
            // the source would have.
            this.hasControls = otherContol.hasControls;

            this.active = otherContol.active;

            // merge other state into this state.
            this.timeSlot1.copyFrom(otherContol.getTimeSlot1());
            this.timeSlot2.copyFrom(otherContol.getTimeSlot2());
            this.lightSettings.copyFrom(otherContol.getLightSettings());
            this.temperatureSettings.copyFrom(otherContol.getTemperatureSettings());

            // lightSettings.isChanged() is true here if copyFrom found any differing value, or if
            // the flag was already set before the merge.
            setChanged(
                    timeSlot1.isScheduled() ||
                    timeSlot2.isScheduled() ||
                    lightSettings.isChanged() ||
                    temperatureSettings.hasChanged()
            );
        }
    }

    @Override
    public void setValue(int value) {
        // Any non-zero value means active, e.g. 1 or 99; only 0 means inactive.
        setActive(value != 0);
    }
}
