/*
 * Holds one appliance's type, on/off flag and target temperature, and tracks whether a setter
 * actually changed a value. Each setter raises the changed flag only when the new value differs,
 * so copyFrom marks a change only for fields that differ. readJson writes the fields directly and
 * leaves the flag alone. Callers check hasChanged and call resetChanges once the change has been
 * handled.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.PiperConstants.ApplianceType;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplianceSettings implements JsonModel {
	private boolean changed;
	private boolean enabled;
	/**
	 * Starts as unselected, but readJson never leaves it there because it maps unselected to
	 * airconditioner.
	 */
	private ApplianceType applianceType = PiperConstants.ApplianceType.unselected;
	private double temperature;

	public ApplianceSettings() {
	}

	public ApplianceType getApplianceType() {
		return applianceType;
	}

	public void setApplianceType(ApplianceType applianceType) {
		if (this.applianceType != applianceType) {
			setChanged(true);
			this.applianceType = applianceType;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			setChanged(true);
			this.enabled = enabled;
		}

	}

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		// Uses exact double equality, so setting 21.5 over 21.5 is no change, while any tiny
		// difference counts as one.
		if (this.temperature != temperature) {
			setChanged(true);
			this.temperature = temperature;
		}
	}

	@Override
	public void readJson(JSONObject json) {
		// The type is stored by enum ordinal; an out-of-range value is read as
		// unselected, and unselected is read as airconditioner.
		int type = json.optInt("appliance_type");
		applianceType = type >= 0 && type < ApplianceType.values().length
				? ApplianceType.values()[type] : ApplianceType.unselected;
		if (applianceType == ApplianceType.unselected) {
			applianceType = ApplianceType.airconditioner;
		}

		enabled = json.optBoolean("enabled");
		// A missing temperature keeps the current value.
		temperature = json.optDouble("temperature", temperature);

	}

	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		// Stored as the enum ordinal to match what readJson expects, so reordering ApplianceType
		// changes what stored numbers mean.
		object.put("appliance_type", getApplianceType().ordinal());
		object.put("enabled", isEnabled());
		object.put("temperature", getTemperature());

		return object;
	}

	public void copyFrom(ApplianceSettings src) {
		setApplianceType(src.getApplianceType());
		setEnabled(src.isEnabled());
		setTemperature(src.getTemperature());
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void resetChanges() {
		setChanged(false);
	}
}
