/*
 * Tests the connect step, where the phone leaves home for the device's own network and the app
 * greets the device there. One test follows the successful path and checks that the process is
 * bound to the joined network. Others make adding the network fail, let a different device answer,
 * refuse connections while the phone switches, and recreate the activity mid-setup. Network
 * availability is raised by calling each registered NetworkCallback by hand.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.preference.PreferenceManager;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.SetupPiper;
import com.evvovio.piper.wifisetup.SetupTestCase;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiConnectFragmentTest extends SetupTestCase {

    @Test
    public void thePhoneJoinsThePipersOwnNetworkAndHelloFindsItsSerial() {
        WifiSetupActivity setup = joinPiper();

        // getSSID returns the name in double quotes, which are stripped before comparing.
        assertEquals(PIPER_SSID, wifi().getConnectionInfo().getSSID().replace("\"", ""));
        // The network the phone joined is handed to the app's process.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The fragment under WifiNetworkSwitcherFragment.TAG must be the Lollipop variant, whose
        // registered callbacks the next lines drive.
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(WifiNetworkSwitcherFragment.TAG)
                instanceof LollipopWifiNetworkSwitcherFragment);
        Network piperNetwork = ShadowNetwork.newInstance(7);
        // Telling every callback the network is available stands in for the system. The assertion
        // then shows the app bound its process to it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(piperNetwork);
        }
        assertEquals(piperNetwork, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void aPiperNetworkThePhoneCannotJoinMustBeForgottenFirst() {
        grantPrerequisites();
        // With addNetwork failing in the shadow, the app cannot configure the device network, and
        // the removal dialog naming PIPER_SSID is expected instead.
        shadowOf(wifi()).setAddNetworkFailure();
        WifiSetupActivity setup = startSetup();
        nameAndSerial(setup, "Study", SERIAL);
        waitUntil("the connect step", () -> currentStep(setup) instanceof WifiConnectFragment);
        clickText(R.string.ev_connect_action);

        waitUntil("the removal dialog", () -> phone.find(app().getString(R.string.setup_piper_network_must_be_removed_message, PIPER_SSID)) != null);
    }

    @Test
    public void anotherPiperAnsweringIsRefused() {
        grantPrerequisites();
        // Only that network is in the scan, so the serial typed below leads the app to enable it.
        shadowOf(wifi()).setScanResults(scanResults("Piper-3D4E"));
        WifiSetupActivity setup = startSetup();
        // The living room Piper's serial: its network is Piper-3D4E, but the Piper in setup mode answers.
        nameAndSerial(setup, "Study", "PIPER0A1B2C3D");
        waitUntil("the connect step", () -> currentStep(setup) instanceof WifiConnectFragment);
        clickText(R.string.ev_connect_action);
        phoneJoins("Piper-3D4E");

        waitLong("the other Piper dialog", () -> findText(R.string.setup_multiple_devices_title) != null);
        // The dialog keeps the flow at the connect step instead of moving on.
        assertTrue(currentStep(setup) instanceof WifiConnectFragment);
    }

    @Test
    public void aPiperNotAnsweringYetIsWaitedForWithoutASecurityError() {
        grantPrerequisites();
        WifiSetupActivity setup = startSetup();
        // While the phone switches networks, the Piper's address refuses connections.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(AppSessionManager.SETUP_URL_KEY, "https://127.0.0.1:1").commit();
        connectToPiper(setup);
        // Idling 15000 ms while nothing answers must not raise the can't-connect error. The
        // failure message names the screen.
        phone.idle(15000);
        assertNull("on screen: " + phone.describe(), findText(R.string.setup_cant_connect_title));

        // Restoring the stub's address lets a later attempt reach the device and move on to the
        // network list.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(AppSessionManager.SETUP_URL_KEY, SetupPiper.start()).commit();
        waitLong("the network list", () -> currentStep(setup) instanceof WifiNetworkListFragment);
    }

    @Test
    public void turningThePhoneKeepsItOnThePipersNetwork() {
        WifiSetupActivity setup = joinPiper();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network piperNetwork = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(piperNetwork);
        }

        // Turning the phone recreates the setup screen.
        setup.recreate();
        // recreate yields a new activity instance, so a different top activity means the turned
        // screen is up.
        waitUntil("the turned setup screen", () -> phone.top() != setup);

        // The last enabled network must not be home, and the process stays bound to the device
        // network across the recreation.
        assertNotEquals("back on the home network", homeNetworkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertEquals("the network the app uses", piperNetwork, connectivity.getBoundNetworkForProcess());
    }
}
