/*
 * Tests the Piper options page, whose settings go to the cloud device record, to the Piper itself,
 * or to both. Pets and the grace period reach the Living Room Piper's settings. The temperature
 * unit reaches both places. The Piper name field appears only when the account has a single Piper.
 * livingRoom() reads that Piper's cloud entry.
 */
package com.evvovio.piper.settings;

import com.evvovio.piper.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PiperOptionsFragmentTest extends SettingsTestCase {

    @Test
    public void eachOptionGoesToTheCloudOrThePiper() {
        openPage(R.string.settings_piper_options_title);
        // Device settings need the connection up before the first click.
        waitForPiper();
        // Two Pipers: each is named on its own page of multi-Piper management.
        assertNull(findText(R.string.multipiper_piper_name_prompt));

        clickText(R.string.ev_pref_pet_title);
        waitUntil("pets on the Piper", () -> Boolean.TRUE.equals(deviceSettings().opt("pet_at_home")));

        clickText(R.string.ev_pref_temp_unit_title);
        phone.tap("°C");
        waitUntil("Celsius in the cloud", () -> "c".equals(livingRoom().optString("temperature_unit")));
        // The unit is checked in both places, the cloud first and then the device.
        waitUntil("Celsius on the Piper", () -> "c".equals(deviceSettings().opt("temperature_unit")));

        clickText(R.string.ev_pref_grace_period_title);
        phone.tap("1 minute");
        // The one-minute choice is stored on the device as a string of seconds, "60".
        waitUntil("the grace period on the Piper", () -> "60".equals(deviceSettings().opt("grace_period")));
        assertNotNull(phone.find("1 minute"));
    }

    @Test
    public void aSinglePiperIsNamedHere() {
        // Removing index 1 leaves only the Living Room, so the page offers the name prompt.
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("devices").remove(1));
        openPage(R.string.settings_piper_options_title);

        clickText(R.string.multipiper_piper_name_prompt);
        enterInDialog(android.R.id.edit, "Hallway");

        waitUntil("the name in the cloud", () -> "Hallway".equals(livingRoom().optString("name")));
    }

    /**
     * Finds the Living Room entry in the account's devices by device_id_hash, or returns null if
     * it is absent. The entry is read afresh each call, for polling.
     */
    private static JSONObject livingRoom() {
        JSONArray devices = account().optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (LIVING_ROOM.equals(devices.optJSONObject(i).optString("device_id_hash"))) {
                return devices.optJSONObject(i);
            }
        }
        return null;
    }
}
