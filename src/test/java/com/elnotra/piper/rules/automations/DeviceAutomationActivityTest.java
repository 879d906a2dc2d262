package com.elnotra.piper.rules.automations;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.elnotra.piper.rules.RulesTestCase;
import com.evvovio.piper.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: a switch's automations, saved to the Piper when the editor is back at its list. */
public class DeviceAutomationActivityTest extends RulesTestCase {
    private static final int HALL_LIGHT = 2;

    @Test
    public void ambientLightIsSavedOnReturningToTheList() throws Exception {
        openEditor();
        clickText(R.string.rules_ambient_light_title);
        clickText(R.string.rules_turn_on_when_dark_label);
        clickText(R.string.rules_turn_off_after_prompt);
        tap(app().getString(R.string.rules_x_hours__other, 2));
        tap(app().getString(R.string.rules_x_hours__other, 6));
        phone.back();

        waitUntil("the light automation on the Piper", () -> controls().optJSONObject("light").optBoolean("enabled"));
        JSONObject light = controls().getJSONObject("light");
        assertTrue(light.getBoolean("timeoutenabled"));
        assertEquals(6, light.getInt("timeout"));
        assertTrue("the editor is back at its list", findText(R.string.rules_schedule_title) != null);
    }

    @Test
    public void aScheduleTimeIsPickedForWeekdaysOrWeekends() throws Exception {
        DeviceAutomationActivity editor = openEditor();
        openSchedule(editor);
        weekdayRow(editor, 0).findViewById(R.id.time_picker).performClick();
        phone.idle(300);

        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("weekdays and weekends to choose from", 2,
                ((RecyclerView) picker.findViewById(R.id.recyclerView)).getChildCount());
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(30);
        clickText(R.string.app_ok_action);
        weekdayRow(editor, 0).findViewById(R.id.switch_on_off).performClick();
        phone.back();

        waitUntil("the schedule on the Piper", () -> weekdays("on").optBoolean("enabled"));
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(weekdays("on").getLong("time") * 1000);
        assertEquals(7, on.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, on.get(Calendar.MINUTE));
    }

    @Test
    public void closingTheConflictNoticeKeepsTheEdits() throws Exception {
        DeviceAutomationActivity editor = openEditor();
        openSchedule(editor);
        // Both weekday switches at noon: the second one conflicts and is turned back off.
        weekdayRow(editor, 0).findViewById(R.id.switch_on_off).performClick();
        weekdayRow(editor, 1).findViewById(R.id.switch_on_off).performClick();
        waitUntil("the conflict notice", () -> findText(R.string.rules_schedule_conflict) != null);
        ShadowDialog.getLatestDialog().cancel();
        phone.idle(300);

        assertTrue("the schedule stays open", findText(R.string.rules_weekends_label) != null);
        phone.back();
        waitUntil("the schedule on the Piper", () -> weekdays("on").optBoolean("enabled"));
        assertFalse(weekdays("off").getBoolean("enabled"));
    }

    @Test
    public void aTemperatureThresholdIsSavedInCelsius() throws Exception {
        changeAccount(DEMO_EMAIL, account -> {
            JSONArray devices = account.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                devices.getJSONObject(i).put("temperature_unit", "c");
            }
        });
        openEditor();
        waitUntil("the Piper's unit", () -> "c".equals(PreferenceManager.getDefaultSharedPreferences(app())
                .getString(app().getString(R.string.pref_key_temp_unit), null)));
        clickText(R.string.rules_temperature_title);
        clickText(R.string.rules_turn_on_by_temperature_label);
        clickText(R.string.rules_temperature_threshold_label);
        waitUntil("the temperature picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.temperature_threshold) != null);
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.temperature_threshold);
        // The picker runs from 5 °C.
        picker.setValue(25 - 5);
        clickText(R.string.app_set_action);
        phone.back();

        waitUntil("the temperature automation on the Piper", () -> controls().optJSONObject("temperature").optBoolean("enabled"));
        assertEquals(25, controls().getJSONObject("temperature").getDouble("temperature"), 0.01);
    }

    /** From the Rules tab's automations, opens the Hall Light's. */
    private DeviceAutomationActivity openEditor() {
        openRules();
        openSubTab(AUTOMATIONS);
        tap("Hall Light");
        return waitFor(DeviceAutomationActivity.class);
    }

    private void openSchedule(DeviceAutomationActivity editor) {
        clickText(R.string.rules_schedule_title);
        waitUntil("the weekday times", () -> weekdayRow(editor, 3) != null);
    }

    private void tap(String text) {
        waitUntil("\"" + text + "\"", () -> phone.tap(text));
    }

    private static ViewGroup weekdayRow(DeviceAutomationActivity editor, int position) {
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.weekdays_list);
        return list == null ? null : (ViewGroup) list.getChildAt(position);
    }

    /** The Hall Light's automations as the Piper holds them. */
    private static JSONObject controls() {
        return stored("nodes", HALL_LIGHT).optJSONObject("controls");
    }

    private static JSONObject weekdays(String side) {
        JSONObject weekdays = controls().optJSONObject("time").optJSONObject("weekdays");
        return weekdays == null ? new JSONObject() : weekdays.optJSONObject(side);
    }
}
