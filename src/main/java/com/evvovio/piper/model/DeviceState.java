/*
 * Base state for a device: a type that each subclass reports, a changed flag, and optional battery
 * information read from the properties object. readJson clears the changed flag before reading.
 * Subclasses supply applyUpdate and mergeFrom, and the remaining methods return neutral defaults
 * for subclasses to override.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceState implements JsonModel {
	private boolean changed;
	private boolean hasBattery;
	private Integer batteryLevel;

	public abstract int getType();

	public boolean hasControls() {
		return false;
	}

	public boolean hasBattery() {
		return hasBattery;
	}

	public Integer getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public void readJson(JSONObject json) {
		JSONObject state = json.optJSONObject("properties");
		resetChanges();
		if (state != null) {
			hasBattery = JsonUtils.getBooleanFlag(state, "has_battery");
			if (hasBattery) {
				// The level is read only when the flag is set and defaults to 0 when absent.
				// Otherwise the previous level is kept, which stays null until a battery is
				// reported.
				batteryLevel = state.optInt("battery_level", 0);
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		return null;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void resetChanges() {
		setChanged(false);
	}

	public boolean hasChanged() {
		return changed;
	}

	public abstract void applyUpdate(JSONObject state) throws JSONException;

	public abstract void mergeFrom(DeviceState serverDevice);

	public void setValue(int value) {
	}

	public int getLevel() {
		return 0;
	}

	public int getMaxLevel() {
		return 0;
	}

	public boolean isOn() {
		return false;
	}
}
