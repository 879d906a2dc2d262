/*
 * Fallback state that keeps the type it was built with and the last value given to setValue, and
 * that value decides isOn. Updates and merges from JSON do nothing here. It reports having
 * controls, which makes DeviceRegistry set its automation flag.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class GenericState extends DeviceState {
	private int type;
	private int value;

	public GenericState(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public void applyUpdate(JSONObject state) {

	}

	@Override
	public void readJson(JSONObject json) {
		super.readJson(json);
	}

	@Override
	public void mergeFrom(DeviceState serverDevice) {

	}

	@Override
	public void setValue(int value) {
		super.setValue(value);
		this.value = value;
	}

	@Override
	public boolean isOn() {
		return this.value != 0;
	}

	@Override
	public boolean hasControls() {
		return true;
	}
}
