/*
 * Covers the two ways into setup. A new account's first sign-in opens the name step without the
 * extra for setting up a further device. The settings path on the demo account adds another device
 * on the first one's network. The second test runs connectToPiper straight through to the
 * instructions, then reads the stubbed cloud account to check the new device's record.
 */
package com.evvovio.piper.wifisetup;

import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.settings.ManageMultiPiperActivity;
import com.evvovio.piper.settings.SettingsActivity;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.wifisetup.fragments.WifiNameFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

public class WifiSetupActivityTest extends SetupTestCase {

    @Test
    public void aNewAccountIsOfferedToSetUpItsFirstPiper() {
        WifiSetupActivity setup = startSetup();

        waitUntil("the name step", () -> currentStep(setup) instanceof WifiNameFragment);
        // getBooleanExtra falls back to false, so this passes whether the extra is absent or set
        // false.
        assertFalse(setup.getIntent().getBooleanExtra(WifiSetupActivity.EXTRA_SLAVE_SETUP, false));
    }

    @Test
    public void addPiperSetsUpAnotherPiperOnTheFirstOnesNetwork() throws Exception {
        grantPrerequisites();
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        waitForPiperSoftware();
        openDrawerItem(console, R.string.app_settings_label);
        waitFor(SettingsActivity.class);
        clickText(R.string.settings_multi_piper_management_title);
        waitFor(ManageMultiPiperActivity.class);
        clickText(R.string.ev_add_piper_action);
        connectToPiper(waitFor(WifiSetupActivity.class));

        // No network is picked: the new Piper joins the first one's, then finishes with the extra steps of another Piper.
        waitLong("the setup instructions", () -> phone.top() instanceof UnattendedSetupInstructions);
        assertNotNull(phone.find(app().getString(R.string.setup_finishing_on_its_own_message, 20)));
        JSONArray devices = PiperCloud.account(DEMO_EMAIL).getJSONArray("devices");
        // The new device is appended, so it is the last entry. Its heartbeat reports HOME_SSID
        // because it joined the first device's network without one being picked.
        JSONObject added = devices.getJSONObject(devices.length() - 1);
        assertEquals("d1study03", added.getString("device_id_hash"));
        assertEquals(HOME_SSID, added.getJSONObject("heartbeat").getString("wifi_essid"));
    }
}
