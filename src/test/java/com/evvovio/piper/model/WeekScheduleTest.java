/*
 * Checks three things about WeekSchedule: its JSON round trip, the rule that it is scheduled when
 * any on or off switch of weekdays or weekends is enabled, and change tracking. Change tracking
 * starts clean after a read, turns on after an edit and clears with resetChanges. It runs as a
 * plain JUnit test with no Android runtime.
 */
package com.evvovio.piper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class WeekScheduleTest {

    /**
     * Builds each schedule the way the app reads one, so every test starts from a fresh instance.
     */
    private static WeekSchedule read(String json) throws Exception {
        WeekSchedule schedule = new WeekSchedule();
        schedule.readJson(new JSONObject(json));
        return schedule;
    }

    @Test
    public void readsWhatItWrites() throws Exception {
        // Each of the four switches gets its own time and the enabled flags differ, so a swapped
        // half or switch would show in the asserts.
        WeekSchedule schedule = read("{weekdays:{on:{enabled:true,time:1700000000},off:{enabled:false,time:1700003600}},"
                + "weekends:{on:{enabled:false,time:1700007200},off:{enabled:true,time:1700010800}}}");

        JSONObject written = schedule.toJson();

        assertEquals(1700000000L, written.getJSONObject("weekdays").getJSONObject("on").getLong("time"));
        assertTrue(written.getJSONObject("weekdays").getJSONObject("on").getBoolean("enabled"));
        assertEquals(1700010800L, written.getJSONObject("weekends").getJSONObject("off").getLong("time"));
        assertTrue(written.getJSONObject("weekends").getJSONObject("off").getBoolean("enabled"));
        assertFalse(written.getJSONObject("weekends").getJSONObject("on").getBoolean("enabled"));
    }

    @Test
    public void isScheduledWhenAnySwitchOfEitherHalfIsEnabled() throws Exception {
        // An empty object reads as nothing enabled; one enabled switch in one half is enough.
        assertFalse(read("{}").isScheduled());
        assertTrue(read("{weekends:{off:{enabled:true,time:1700000000}}}").isScheduled());
    }

    @Test
    public void hasChangedOnlyAfterAnEdit() throws Exception {
        WeekSchedule schedule = read("{weekdays:{on:{enabled:true,time:1700000000}}}");
        assertFalse(schedule.hasChanged());

        // Editing the hour and minute of a single switch marks the whole schedule changed.
        schedule.getWeekdays().getOnSwitch().setHourAndMinute(6, 45);

        assertTrue(schedule.hasChanged());
        schedule.resetChanges();
        assertFalse(schedule.hasChanged());
    }
}
