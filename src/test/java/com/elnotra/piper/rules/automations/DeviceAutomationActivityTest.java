/*
 * Drives the Hall Light's automation editor, reached from the Rules tab's automations sub-tab, and
 * checks what it saves on going back by reading the simulated device's stored nodes. The cases are
 * the ambient light timeout, a schedule time set through the day-type picker, switching off a
 * schedule the device already had, keeping edits after the conflict notice is closed, and a
 * temperature threshold in Celsius. controls and day read the Hall Light node fresh from the
 * device each time, so waits on them poll until the save lands.
 */
package com.elnotra.piper.rules.automations;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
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

/** A switch's automations, saved to the Piper when the editor is back at its list. */
public class DeviceAutomationActivityTest extends RulesTestCase {
    /**
     * Node id of the Hall Light in the device's nodes list.
     */
    private static final int HALL_LIGHT = 2;

    @Test
    public void ambientLightIsSavedOnReturningToTheList() throws Exception {
        openEditor();
        clickText(R.string.rules_ambient_light_title);
        clickText(R.string.rules_turn_on_when_dark_label);
        clickText(R.string.rules_turn_off_after_prompt);
        // Taps 2 hours and then 6 hours, and only the last choice, 6, should be saved.
        tap(app().getString(R.string.rules_x_hours__other, 2));
        tap(app().getString(R.string.rules_x_hours__other, 6));
        phone.back();

        // Waits on enabled first, then checks the other fields once the save has landed.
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
        // Opens the time picker of the first weekday row.
        row(editor, R.id.weekdays_list, 0).findViewById(R.id.time_picker).performClick();
        // Idles so the dialog is showing before it is fetched.
        phone.idle(300);

        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView dayTypes = (RecyclerView) picker.findViewById(R.id.recyclerView);
        assertEquals("weekdays and weekends to choose from", 2, dayTypes.getChildCount());
        assertTrue("opened on the weekday slot", ((CheckedTextView) dayTypes.getChildAt(0)).isChecked());
        TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker);
        time.setHour(7);
        time.setMinute(30);
        // Switches the dialog's day type to weekends after 7:30 is set, so the time goes to the
        // weekend slot.
        clickText(R.string.rules_weekends_label);
        clickText(R.string.app_ok_action);
        // Turns the first weekend row on, so that slot is saved as enabled.
        row(editor, R.id.weekends_list, 0).findViewById(R.id.switch_on_off).performClick();
        phone.back();

        waitUntil("the schedule on the Piper", () -> day("weekends", "on").optBoolean("enabled"));
        Calendar on = Calendar.getInstance();
        // Stored times are in seconds and are multiplied by 1000 for Calendar's milliseconds, then
        // read in the default time zone.
        on.setTimeInMillis(day("weekends", "on").getLong("time") * 1000);
        assertEquals(7, on.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, on.get(Calendar.MINUTE));
        on.setTimeInMillis(day("weekdays", "on").optLong("time") * 1000);
        // The weekday slot must not have taken 7:30 as well. If it has no time, optLong gives 0.
        assertFalse("the weekday time is left", on.get(Calendar.HOUR_OF_DAY) == 7 && on.get(Calendar.MINUTE) == 30);
    }

    @Test
    public void turningOffTheOnlyScheduledSwitchIsSavedOnThePiper() throws Exception {
        JSONArray nodes = piper().read().getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).optInt("id") == HALL_LIGHT) {
                // Seeds an enabled weekday on-time set to now in seconds, replacing any time
                // controls the node had.
                nodes.getJSONObject(i).getJSONObject("controls").put("time", new JSONObject().put("weekdays",
                        new JSONObject().put("on", new JSONObject().put("enabled", true).put("time", System.currentTimeMillis() / 1000))));
            }
        }
        // Writes the whole nodes list back, so the editor opens with that schedule.
        piper().change(new JSONObject().put("nodes", nodes));
        DeviceAutomationActivity editor = openEditor();
        openSchedule(editor);
        CompoundButton weekdayOn = (CompoundButton) row(editor, R.id.weekdays_list, 0).findViewById(R.id.switch_on_off);
        assertTrue("the Piper's weekday switch shows on", weekdayOn.isChecked());
        weekdayOn.performClick();
        phone.back();

        waitUntil("the weekday switch off on the Piper", () -> !day("weekdays", "on").optBoolean("enabled"));
    }

    @Test
    public void closingTheConflictNoticeKeepsTheEdits() throws Exception {
        DeviceAutomationActivity editor = openEditor();
        openSchedule(editor);
        // Both weekday switches at noon: the second one conflicts and is turned back off.
        row(editor, R.id.weekdays_list, 0).findViewById(R.id.switch_on_off).performClick();
        row(editor, R.id.weekdays_list, 1).findViewById(R.id.switch_on_off).performClick();
        waitUntil("the conflict notice", () -> findText(R.string.rules_schedule_conflict) != null);
        // Cancels the notice directly rather than through one of its buttons.
        ShadowDialog.getLatestDialog().cancel();
        phone.idle(300);

        assertTrue("the schedule stays open", findText(R.string.rules_weekends_label) != null);
        phone.back();
        waitUntil("the schedule on the Piper", () -> day("weekdays", "on").optBoolean("enabled"));
        // Only the first weekday switch is kept on, and the conflicting second one stays off.
        assertFalse(day("weekdays", "off").getBoolean("enabled"));
    }

    @Test
    public void aTemperatureThresholdIsSavedInCelsius() throws Exception {
        changeAccount(DEMO_EMAIL, account -> {
            JSONArray devices = account.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                // Sets every device on the account to Celsius.
                devices.getJSONObject(i).put("temperature_unit", "c");
            }
        });
        openEditor();
        // Waits until the app has stored Celsius as its temperature unit preference.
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
        // Stored as 25 within 0.01, so the value was saved in Celsius as picked.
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
        // Waits for a row at position 3 of the weekday list as the sign that the list is filled.
        waitUntil("the weekday times", () -> row(editor, R.id.weekdays_list, 3) != null);
    }

    private void tap(String text) {
        // Retries the tap until a view with this text is there to take it.
        waitUntil("\"" + text + "\"", () -> phone.tap(text));
    }

    private static ViewGroup row(DeviceAutomationActivity editor, int listId, int position) {
        RecyclerView list = (RecyclerView) editor.findViewById(listId);
        // Gives null while the list isn't there, and getChildAt also gives null for a position
        // past the shown rows.
        return list == null ? null : (ViewGroup) list.getChildAt(position);
    }

    /** The Hall Light's automations as the Piper holds them. */
    private static JSONObject controls() {
        return stored("nodes", HALL_LIGHT).optJSONObject("controls");
    }

    /** A side of the first time slot's weekdays or weekends, as the Piper holds it. */
    private static JSONObject day(String days, String side) {
        // If there is no slot for these days, an empty object stands in so optBoolean reads false.
        // A missing side of an existing slot gives null.
        JSONObject slot = controls().optJSONObject("time").optJSONObject(days);
        return slot == null ? new JSONObject() : slot.optJSONObject(side);
    }
}
