/*
 * Pairs a weekday Schedule with a weekend Schedule and forwards JSON, change tracking and enabled
 * checks to both. readJson and copyFrom always build fresh Schedule objects, so Schedules returned
 * by earlier getter calls no longer belong to this object. Before the first readJson or copyFrom
 * both parts are null, and the methods that check for null then report no schedule and no change.
 */
package com.evvovio.piper.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekSchedule implements JsonModel {
	private Schedule weekdays;
	private Schedule weekends;

	public Schedule getWeekdays() {
		return weekdays;
	}

	public Schedule getWeekends() {
		return weekends;
	}

	@Override
	public void readJson(JSONObject json) {
		weekdays = new Schedule();
		weekends = new Schedule();

		// A null argument passes null on to both schedules instead of failing here.
		weekends.readJson(json != null ? json.optJSONObject("weekends") : null);
		weekdays.readJson(json != null ? json.optJSONObject("weekdays") : null);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		if (weekdays != null) {
			obj.put("weekdays", weekdays.toJson());
		}

		if (weekdays != null) {
			obj.put("weekends", weekends.toJson());
		}

		return obj;
	}

	public boolean isScheduled() {
		return (weekdays != null && weekdays.isAnyEnabled()) ||
				(weekends != null && weekends.isAnyEnabled());
	}

	public boolean hasChanged() {
		return (weekdays != null && weekdays.hasChanges()) ||
				(weekends != null && weekends.hasChanges());
	}

	public void copyFrom(WeekSchedule src) {
		weekdays = new Schedule();
		weekends = new Schedule();
		weekdays.copyFrom(src.getWeekdays());
		weekends.copyFrom(src.getWeekends());
	}

	public void resetChanges() {
		if (weekdays != null) {
			weekdays.clearDirty();
		}

		if (weekends != null) {
			weekends.clearDirty();
		}
	}
}
