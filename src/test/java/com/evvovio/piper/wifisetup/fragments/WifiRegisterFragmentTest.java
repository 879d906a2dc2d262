/*
 * Tests the last step, where the device is sent the home network and registered. On success the
 * setup activity finishes with RESULT_OK and the instructions screen appears. The new account's
 * device then has its hash and is no longer in setup, and the phone is back on home. A wrong
 * password instead offers a return to the network list.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.app.Activity;

import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.wifisetup.SetupTestCase;
import com.evvovio.piper.wifisetup.UnattendedSetupInstructions;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiRegisterFragmentTest extends SetupTestCase {

    @Test
    public void thePiperJoinsTheHomeNetworkAndFinishesSetupOnItsOwn() throws Exception {
        // Another account's cancelled setup left its Piper in setup.
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("devices").put(new JSONObject().put("setup_in_progress", 1)));
        WifiSetupActivity setup = joinPiper();
        pickNetwork(setup, HOME_SSID, HOME_PASSWORD);
        clickText(R.string.ev_connect_action);

        waitLong("the setup instructions", () -> phone.top() instanceof UnattendedSetupInstructions);
        // The message's number is 10 here, against 20 when a device is added to a first one's
        // network.
        assertNotNull(phone.find(app().getString(R.string.setup_finishing_on_its_own_message, 10)));
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
        JSONObject piper = PiperCloud.account(NEW_EMAIL).getJSONArray("devices").getJSONObject(0);
        assertEquals("d1study03", piper.getString("device_id_hash"));
        assertEquals(0, piper.getInt("setup_in_progress"));
        // The phone is back on its own network.
        assertEquals(homeNetworkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        clickText(R.string.app_ok_action);
        waitFor(ConsoleActivity.class);
    }

    @Test
    public void aWrongPasswordTakesTheUserBackToTheNetworkList() {
        WifiSetupActivity setup = joinPiper();
        pickNetwork(setup, HOME_SSID, "not-the-passphrase");
        clickText(R.string.ev_connect_action);

        waitLong("the wrong password dialog", () -> findText(R.string.setup_wrong_wifi_password_message) != null);
        // Answering yes returns to the network list so another password can be entered.
        clickText(R.string.app_yes_action);
        waitUntil("the network list", () -> currentStep(setup) instanceof WifiNetworkListFragment);
    }
}
