/*
 * Extends the schedule state with IR data read from the properties object: extra points keyed by
 * point type, and one IR code configuration. readJson and mergeFrom run the parent's logic first
 * and then handle these extra fields. Merging adds or replaces point entries but never removes
 * any, while the IR code fields are taken whole from the server state.
 */
package com.evvovio.piper.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IrRemoteState extends ScheduleControl {
	private int irParameter;
	private int irValue;
	private int irSize;

	/**
	 * Maps a point type to the point id parsed from its JSON key. pointValues uses the same keys.
	 */
	private Map<Integer, Integer> pointIds;
	private Map<Integer, Double> pointValues;

	public IrRemoteState() {
		pointIds = new HashMap<>();
		pointValues = new HashMap<>();
	}

	@Override
	public int getType() {
		return 18;
	}

	@Override
	public void readJson(JSONObject json) {
		super.readJson(json);

		JSONObject props = json.optJSONObject("properties");
		if (props != null) {
			readExtraPoints(props.optJSONObject("extra_points"));
			readConfigurations(props.optJSONObject("configurations"));
		}
	}

	private void readConfigurations(JSONObject configurations) {
		if (configurations != null) {
			JSONObject ir = configurations.optJSONObject("ir_code");
			if (ir != null) {
				this.irParameter = ir.optInt("parameter");
				this.irValue = ir.optInt("value");
				this.irSize = ir.optInt("size");
			}
		}
	}

	private void readExtraPoints(JSONObject extraPoints) {
		if (extraPoints != null) {
			Iterator<String> id = extraPoints.keys();

			while (id.hasNext()) {
				String idStr = id.next();
				try {
					JSONObject point = extraPoints.getJSONObject(idStr);
					int pointType = point.optInt("point_type");
					double pointValue = point.optDouble("point_value");
					// Both maps are keyed by point type, so two points of the same type keep only
					// the one iterated last.
					this.pointIds.put(pointType, Integer.valueOf(idStr));
					this.pointValues.put(pointType, pointValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void mergeFrom(DeviceState serverDevice) {
		super.mergeFrom(serverDevice);
		// Only another IR remote state supplies these fields, so merging from any other state
		// leaves them as they were.
		if (serverDevice instanceof IrRemoteState) {
			IrRemoteState irRemote = (IrRemoteState)serverDevice;
			this.pointIds.putAll(irRemote.pointIds);
			this.pointValues.putAll(irRemote.pointValues);
			this.irParameter = irRemote.getIrParameter();
			this.irValue = irRemote.getIrValue();
			this.irSize = irRemote.getIrSize();
		}
	}

	public int getIrParameter() {
		return irParameter;
	}

	public int getIrValue() {
		return irValue;
	}

	public void setIrValue(int irValue) {
		this.irValue = irValue;
	}

	public int getIrSize() {
		return irSize;
	}

	public Map<Integer, Integer> getPointIds() {
		return pointIds;
	}

	public Map<Integer, Double> getPointValues() {
		return pointValues;
	}

	@Override
	public boolean hasControls() {
		return true;
	}
}
