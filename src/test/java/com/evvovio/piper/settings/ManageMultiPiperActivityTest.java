/*
 * Tests the multi-Piper management screen against an account that starts with two Pipers, Living
 * Room and Garage. The first test removes the Garage and checks that the last Piper offers no
 * remove action. The other two press the add action. With the master's Wi-Fi known, this opens the
 * setup wizard in slave mode and adds a third device flagged as in setup. Without it, an error
 * shows and the screen stays put.
 */
package com.evvovio.piper.settings;

import com.evvovio.piper.R;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ManageMultiPiperActivityTest extends SettingsTestCase {

    @Test
    public void aPiperIsShownAndRemovedButNeverTheLastOne() {
        ManageMultiPiperActivity pipers = openPipers();

        phone.tap("Garage");
        // The Garage's properties have loaded once its device id hash is on screen.
        waitUntil("the Garage's properties", () -> phone.find("d1garage02") != null);
        assertNotNull(findText(R.string.ev_wifi_ip_label));
        clickText(R.string.ev_remove_piper_action);
        clickText(R.string.app_ok_action);
        // Two devices less the removed one leaves one in the account.
        waitUntil("the Garage gone from the cloud", () -> account().optJSONArray("devices").length() == 1);
        waitUntil("the list without the Garage", () -> phone.find("Garage") == null && phone.find("Living Room") != null);

        // The test waits for the reloaded status before tapping the Living Room, so its properties
        // can open.
        waitUntil("the Pipers' status reloaded", () -> pipers.getDeviceStatus(LIVING_ROOM) != null);
        phone.tap("Living Room");
        waitUntil("the Living Room's properties", () -> phone.find(LIVING_ROOM) != null);
        // With a single Piper left, the remove action is not offered.
        assertNull(findText(R.string.ev_remove_piper_action));
    }

    @Test
    public void addingAPiperOpensTheWizardWithTheMastersWifi() {
        openPipers();
        waitForPiper();

        clickText(R.string.ev_add_piper_action);

        WifiSetupActivity wizard = waitFor(WifiSetupActivity.class);
        assertTrue(wizard.getIntent().getBooleanExtra(WifiSetupActivity.EXTRA_SLAVE_SETUP, false));
        WifiNetwork master = (WifiNetwork) wizard.getIntent().getSerializableExtra(WifiSetupActivity.EXTRA_MASTER_WIFI_NETWORK);
        assertEquals("HomeNet", master.getEssid());
        assertEquals("homenet-passphrase", master.getPassword());
        JSONArray devices = account().optJSONArray("devices");
        // The two existing Pipers plus the one being set up make three. The new entry, at index 2,
        // carries setup_in_progress 1.
        assertEquals(3, devices.length());
        assertEquals(1, devices.optJSONObject(2).optInt("setup_in_progress"));
    }

    @Test
    public void withoutTheMastersWifiTheWizardDoesNotOpen() throws Exception {
        // Clearing the master's stored Wi-Fi credentials leaves nothing to hand to the wizard.
        PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("wifi_credentials", JSONObject.NULL));
        ManageMultiPiperActivity pipers = openPipers();
        waitForPiper();

        clickText(R.string.ev_add_piper_action);

        waitUntil("the problem", () -> findText(R.string.multipiper_problem_retrieving_setup_info_message) != null);
        // No wizard opened, so the management screen is still on top.
        assertSame(pipers, phone.top());
    }

    private ManageMultiPiperActivity openPipers() {
        ManageMultiPiperActivity pipers = (ManageMultiPiperActivity) openPage(R.string.settings_multi_piper_management_title);
        // The list is ready once the Garage row is shown.
        waitUntil("the Pipers", () -> phone.find("Garage") != null);
        return pipers;
    }
}
