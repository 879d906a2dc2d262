/*
 * Models one Z-Wave node: its id, name, node id, subtype, value and a DeviceState chosen from the
 * node type. readJson fills the fields and builds the state, copyFrom merges a freshly parsed
 * server device into this one, and applyUpdate applies a single update. Changes are tracked both
 * in this flag and in the state's own flag, and hasChanged reports either one. A pending window
 * set by setPending lets copyFrom skip overwriting the state and value while a local change is in
 * flight.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.R;
import com.evvovio.piper.util.StringFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements JsonModel {
	private String id;
	private String name;
	/**
	 * Time in milliseconds of the last local change, or 0 when nothing is pending.
	 */
	private long lastUpdate;
	private int value;
	private int zwaveNodeId;
	private int subtype;
	private boolean changed;
	private boolean available;
	private DeviceState state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getValue() {
		return value;
	}

	private static boolean objectsEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public void setValue(int value) {
		if (this.value != value) {
			this.value = value;
			setChanged(true);

			// The value is passed on to the state only when it changes, and only if a state
			// exists.
			if (this.state != null) {
				this.state.setValue(value);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!objectsEqual(this.name, name)) {
			setChanged(true);
			this.name = name;
		}
	}

	public int getZwaveNodeId() {
		return zwaveNodeId;
	}

	public void setZwaveNodeId(int zwaveNodeId) {
		if (this.zwaveNodeId != zwaveNodeId) {
			setChanged(true);
			this.zwaveNodeId = zwaveNodeId;
		}
	}

	public static int getDefaultNameResource(int nodeType) {
		int defaultNameRes;
		switch (nodeType) {
			case 7:
				defaultNameRes = R.string.zwave_default_switch_x;
				break;
			case 15:
				defaultNameRes = R.string.zwave_default_dimmer_x;
				break;
			case 6:
				defaultNameRes = R.string.zwave_default_sensor_x;
				break;
			case 14:
				defaultNameRes = R.string.zwave_default_repeater_x;
				break;
			default:
				defaultNameRes = R.string.zwave_default_unknown_x;
		}

		return defaultNameRes;
	}

	public String getDisplayName(StringFormatter formatter) {
		if (name == null || name.length() <= 0) {
			// A null or empty name is replaced by the type's default string formatted with the
			// node id. Without a state the type is 0, which falls to the unknown-device name.
			return formatter.format(getDefaultNameResource(getStateType()), getZwaveNodeId());
		}

		return name;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	@Override
	public void readJson(JSONObject json) {
		// An explicit JSON null value reads as 0, and a null name stays null so that
		// getDisplayName falls back to the default name.
		value = json.isNull("value") ? 0 : json.optInt("value");
		id = json.optString("id");
		name = json.isNull("name") ? null : json.optString("name");
		zwaveNodeId = json.optInt("zwavenodeid");
		// The subtype has to be set before createState, because type 18 picks its state class from
		// the subtype.
		setSubtype(json.optInt("subtype"));

		createState(json.optInt("type"));
		state.readJson(json);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject deviceJson = new JSONObject();
		deviceJson.put("name", getName());
		deviceJson.put("id", getId());
		// The state adds its own fields here, so readJson or createState must have run first.
		state.applyUpdate(deviceJson);

		return deviceJson;
	}

	public void createState(int type) {
		switch (type) {
			case 15:
				state = new LevelControl();
				break;
			case 6:
				state = new BinarySwitch();
				break;
			case 7:
				state = new ScheduleControl();
				break;
			case 18:
				// subtype 20 is the IR remote
				if (getSubtype() == 20) {
					state = new IrRemoteState();
				} else {
					state = new GenericState(0);
				}
				break;
			// Any other type gets a GenericState that carries the type, so getStateType still
			// reports it. Type 18 without subtype 20 reports 0 instead.
			default:
				state = new GenericState(type);
				break;
		}
	}

	public int getStateType() {
		if (this.state == null) {
			return 0;
		}

		return this.state.getType();
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean hasChanged() {
		return changed || this.state.hasChanged();
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void resetChanges() {
		setChanged(false);
		state.resetChanges();
	}

	public DeviceState getState() {
		return state;
	}

	private void mergeState(DeviceState serverState) {
		// A state is created from the server's type only when none exists yet, and creating it
		// counts as a change.
		if (this.state == null && serverState != null) {
			setChanged(true);
			createState(serverState.getType());
		}

		this.state.mergeFrom(serverState);
	}

	public void copyFrom(Device src) {
		// The flag is cleared first so that it afterwards reflects only what this copy changed.
		setChanged(false);
		if (isAvailable() && !src.isAvailable()) {
			// the device went unavailable: keep the local values
			setAvailable(false);
			return;
		}

		setZwaveNodeId(src.getZwaveNodeId());
		setId(src.getId());
		setName(src.getName());
		setSubtype(src.getSubtype());
		// While a local change is pending, the identity fields are still copied, but the server's
		// state and value are ignored so that the local value survives.
		if (isPending()) {
			return;
		}

		mergeState(src.getState());
		setValue(src.getValue());
	}

	public void applyUpdate(JSONObject json) {
		getState().readJson(json);

		setValue(json.optInt("value"));
	}

	public boolean isOn() {
		return state.isOn();
	}

	// a local change stays pending for 30 seconds
	public boolean isPending() {
		if (lastUpdate != 0) {
			// For example, with setPending called at time T, the device stays pending up to
			// T+30000 ms inclusive. The first check after that clears lastUpdate, so later checks
			// return false at once.
			if (lastUpdate + 30000L >= System.currentTimeMillis()) {
				return true;
			} else {
				lastUpdate = 0;
			}
		}

		return false;
	}

	public void setPending(boolean pending) {
		lastUpdate = pending ? System.currentTimeMillis() : 0;
	}

	public static boolean isAllowedName(String name) {
		if (name != null) {
			// Rejects any name containing one of these phrases, ignoring case, so "Kitchen Motion
			// Detected!" fails. A null name is also rejected.
			List<String> nameStrings = new ArrayList<>(Arrays.asList("motion detected", "loud sound detected", "temperature changed", "severe weather",
					"humidity changed", "piper moved"));
			for (String s : nameStrings) {
				if (name.toLowerCase().contains(s.toLowerCase())) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

}
