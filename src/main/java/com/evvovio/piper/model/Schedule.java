/*
 * Pairs an on switch with an off switch, each holding a time of day, an enabled flag and a dirty
 * flag that records edits since the last load. readJson loads both sides and resets either one to
 * noon today when its data is missing. toJson writes each side as enabled plus a time in seconds,
 * and hasChanges and clearDirty read or reset the two dirty flags together.
 */
package com.evvovio.piper.model;

import java.util.Calendar;
import java.util.Date;

import com.evvovio.piper.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements JsonModel {

    private TimedSwitch onSwitch;
    private TimedSwitch offSwitch;

    public Schedule() {
        onSwitch = new TimedSwitch();
        onSwitch.onSide = true;
        offSwitch = new TimedSwitch();
        offSwitch.onSide = false;
    }

    public TimedSwitch getOnSwitch() {
        return onSwitch;
    }

    public TimedSwitch getOffSwitch() {
        return offSwitch;
    }

    @Override
    public void readJson(JSONObject json) {
        // A null json or a missing side still calls that switch's readJson with null, which resets
        // the side to noon and disabled.
        onSwitch.readJson((json == null) ? null : json.optJSONObject("on"));
        offSwitch.readJson((json == null) ? null : json.optJSONObject("off"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("on", this.onSwitch.toJson());
        json.put("off", this.offSwitch.toJson());
        return json;
    }

    public boolean hasChanges() {
        return onSwitch.isDirty() || offSwitch.isDirty();
    }

    public void copyFrom(Schedule schedule) {
        if (schedule != null) {
            onSwitch.copyFrom(schedule.getOnSwitch());
            offSwitch.copyFrom(schedule.getOffSwitch());
        }
    }

    public boolean isAnyEnabled() {
        return (onSwitch.isEnabled() || offSwitch.isEnabled());
    }

    public void clearDirty() {
        onSwitch.setDirty(false);
        offSwitch.setDirty(false);
    }

    public static class TimedSwitch implements JsonModel {

        /**
         * The calendar mirrors timeMillis and is what getHour and getMinute read, so the two must
         * be updated together.
         */
        private Calendar calendar = Calendar.getInstance();
        private long timeMillis;
        private boolean enabled;
        private boolean dirty;
        private boolean onSide;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            // Marks the switch dirty only on an actual change; setting the current value leaves
            // dirty as it was.
            if (this.enabled != enabled) {
                setDirty(true);
                this.enabled = enabled;
            }
        }

        public boolean isOnSide() {
            return onSide;
        }

        public void setOnSide(boolean onSide) {
            this.onSide = onSide;
        }

        @Override
        public void readJson(JSONObject json) {
            if (json != null) {
                // Loading clears dirty, so freshly read values count as unchanged.
                setDirty(false);
                Long time = JsonUtils.getLongOrNull(json, "time");
                // time is in epoch seconds; a null result or a value of 0 or less falls back to
                // noon today, while 3600, for example, sets timeMillis to 3600000.
                if (time == null || time <= 0) {
                    resetToNoon();
                } else {
                    setTimeSeconds(time);
                }
                this.enabled = json.optBoolean("enabled");
            } else {
                // default to resetting to "noon"
                setDirty(false);
                resetToNoon();
                this.enabled = false;
            }
        }

        private void resetToNoon() {
            // Starts from the current moment and overwrites only hour and minute, so the current
            // seconds carry over before the value is divided down to whole seconds.
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            setTimeSeconds(calendar.getTimeInMillis() / 1000);
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("enabled", this.enabled);
            json.put("time", this.getTimeSeconds());
            return json;
        }

        public Date getDate() {
            return new Date(timeMillis);
        }

        public int getMinute() {
            return calendar.get(Calendar.MINUTE);
        }

        public int getHour() {
            return calendar.get(Calendar.HOUR_OF_DAY);
        }

        // allow the values to be set, but "dirty" up the rules as needed. don't just expose the
        // calendar
        public void setHourAndMinute(int hour, int minute) {
            // The new time falls on today's date; timeMillis is compared before it is assigned, so
            // an unchanged value leaves dirty alone.
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (this.timeMillis != calendar.getTimeInMillis()) {
                // only "dirty" the rules if the time has actually changed
                setDirty(true);
                this.timeMillis = calendar.getTimeInMillis();
            }
        }

        // private methods which control timeMillis directly
        private void setTimeMillis(long timeMillis) {
            // Internal time changes go through here so that timeMillis and the calendar stay in
            // step.
            this.timeMillis = timeMillis;
            calendar.setTimeInMillis(this.timeMillis);
        }

        private void setTimeSeconds(long time) {
            setTimeMillis(time * 1000);
        }

        private long getTimeSeconds() {
            return this.timeMillis / 1000;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public void copyFrom(TimedSwitch source) {
            // setEnabled may mark the switch dirty, so the source's dirty flag is copied
            // afterwards to replace that; the time is copied in seconds, which drops any
            // sub-second part.
            setEnabled(source.isEnabled());
            setTimeSeconds(source.getTimeSeconds());
            setDirty(source.isDirty());
            setOnSide(source.isOnSide());
        }

        public boolean matchesSchedule(TimedSwitch s) {
            return matchesTimeAndState(s.getHour(), s.getMinute(), s.isEnabled());
        }

        /**
         * True only when the hour and minute match and both this switch and the given state are
         * enabled, so a disabled switch never matches.
         */
        public boolean matchesTimeAndState(int hour, int minute, boolean active) {
            // same time and both enabled
            return (getHour() == hour) && (getMinute() == minute) && enabled && active;
        }

    }

}
