/*
 * Tests the name step. A valid serial moves the flow to the connect step with the big board from
 * the lookup, and posts the device profile marked as in setup. The location fix that follows is
 * stored in preferences. Serials that are too short, unknown or suspended each raise their own
 * dialog, leave the flow on the name step and add no device to the account.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.wifisetup.SetupTestCase;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiNameFragmentTest extends SetupTestCase {

    @Test
    public void theSerialIsLookedUpAndThePipersProfileSavedWithThePhonesLocation() throws Exception {
        grantPrerequisites();
        WifiSetupActivity setup = startSetup();
        nameAndSerial(setup, "Study", SERIAL);

        waitUntil("the connect step", () -> currentStep(setup) instanceof WifiConnectFragment);
        // The connect step receives the big board in its arguments under EXTRA_BIG_BOARD.
        assertEquals("BB9C0D1E2F3A", currentStep(setup).getArguments().getString(WifiSetupActivity.EXTRA_BIG_BOARD));
        // The profile is posted without waiting for the cloud's answer.
        waitUntil("the profile in the cloud", () -> PiperCloud.account(NEW_EMAIL).optJSONArray("devices").length() > 0);
        JSONObject piper = PiperCloud.account(NEW_EMAIL).getJSONArray("devices").getJSONObject(0);
        assertEquals("Study", piper.getString("name"));
        assertEquals(1, piper.getInt("setup_in_progress"));

        // The connect step asks for one location fix, which LocationReceiver keeps for the Piper.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The fix is pushed through every provider, so the test does not depend on which one the
        // step listens to.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).simulateLocation(provider, here);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Waits on the latitude key, then reads the longitude. Both are stored as strings, so the
        // value comes back as the text 34.78.
        waitUntil("the stored location", () -> prefs.contains("WIFI_SETUP_LAST_KNOWN_LAT"));
        assertEquals("34.78", prefs.getString("WIFI_SETUP_LAST_KNOWN_LONG", null));
    }

    @Test
    public void badShortOrSuspendedSerialsStopAtTheNameStep() {
        WifiSetupActivity setup = startSetup();
        // The short serial's dialog is dismissed with OK at once, without waiting for its text.
        nameAndSerial(setup, "Study", "PIPER12");
        clickText(R.string.app_ok_action);
        nameAndSerial(setup, "Study", "PIPERUNKNOWN1");
        waitUntil("the invalid serial dialog", () -> findText(R.string.setup_serial_number_invalid_message) != null);
        clickText(R.string.app_ok_action);
        nameAndSerial(setup, "Study", "PIPERSUSPEND1");
        waitUntil("the suspended dialog", () -> phone.find(app().getString(R.string.setup_suspended_device_message, "PIPERSUSPEND1")) != null);

        assertTrue(currentStep(setup) instanceof WifiNameFragment);
        // None of the three serials posted a profile, so the new account's devices array stays
        // empty.
        assertEquals(0, PiperCloud.account(NEW_EMAIL).optJSONArray("devices").length());
    }
}
