/*
 * Shared base for the setup tests. Before each test it points the app's setup address at a fresh
 * SetupPiper, registers the phone's home network and connects to it, and stages a scan with the
 * home network and two device networks. Helpers then drive the flow in order: startSetup signs a
 * new account in and opens setup, nameAndSerial and connectToPiper fill the name step and join the
 * device network, and pickNetwork chooses home from the device's list. phoneJoins plays the radio
 * by watching which configured network the app last enabled.
 */
package com.evvovio.piper.wifisetup;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.SetupPiper;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.wifisetup.fragments.WifiConfirmFragment;
import com.evvovio.piper.wifisetup.fragments.WifiConnectFragment;
import com.evvovio.piper.wifisetup.fragments.WifiNetworkListFragment;

import org.junit.Before;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup tests: the Piper in setup mode (SetupPiper) answers at the address the setup setting names,
 * the phone is on its home Wi-Fi, and the host plays the phone's Wi-Fi radio (scan results, joining).
 */
public abstract class SetupTestCase extends AppTestCase {
    protected static final String NEW_EMAIL = "new@homecam.example";
    /** The serial on the new Piper's label; its big_board ends in 2F3A, so its network is Piper-2F3A. */
    protected static final String SERIAL = "PIPER9C0D1E2F";
    protected static final String PIPER_SSID = "Piper-2F3A";
    protected static final String HOME_SSID = "HomeNet";
    protected static final String HOME_PASSWORD = "homenet-passphrase";

    /**
     * Id the shadow WifiManager gave the home configuration. Tests compare it with the last
     * enabled network to tell whether the app put the phone back on home.
     */
    protected int homeNetworkId;

    @Before
    public void setUpPhoneAndPiper() {
        // commit writes synchronously, so the app sees the device's address on its first request.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(AppSessionManager.SETUP_URL_KEY, SetupPiper.start()).commit();
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs are kept in double quotes, so the name is quoted here and matched the
        // same way in enabledNetworkId.
        home.SSID = "\"" + HOME_SSID + "\"";
        homeNetworkId = wifi().addNetwork(home);
        connectPhoneTo(HOME_SSID, homeNetworkId);
        // Two device networks are in range, so only the name that follows from the serial leads to
        // the right one.
        shadowOf(wifi()).setScanResults(scanResults(HOME_SSID, PIPER_SSID, "Piper-7B1C"));
    }

    protected WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** What a user has already allowed on a phone that set up a Piper before. */
    protected void grantPrerequisites() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    protected static List<ScanResult> scanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        // Each result gets a BSSID ending in its index and a signal 10 dBm weaker than the one
        // before. Three names give -40, -50 and -60, so earlier names are stronger.
        for (int i = 0; i < ssids.length; i++) {
            ScanResult result = new ScanResult();
            result.SSID = ssids[i];
            result.BSSID = "02:00:00:00:00:0" + i;
            result.level = -40 - 10 * i;
            results.add(result);
        }
        return results;
    }

    protected void connectPhoneTo(String ssid, int networkId) {
        // The BSSID's last octet is the network id's low byte in hex, so id 3 ends in 03.
        WifiInfo info = new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .setBssid("02:00:00:00:01:" + String.format("%02x", networkId & 0xff))
                .setNetworkId(networkId)
                .build();
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** The radio's part: once the app has enabled a network of this name, the phone is on it. */
    protected void phoneJoins(String ssid) {
        waitLong("the app to enable " + ssid, () -> enabledNetworkId(ssid) != -1);
        connectPhoneTo(ssid, enabledNetworkId(ssid));
    }

    /**
     * Returns the id only when the last enabled network is a configured one with this quoted SSID.
     * It returns -1 when nothing was enabled yet or the last one was another network.
     */
    private int enabledNetworkId(String ssid) {
        if (shadowOf(wifi()).getLastEnabledNetwork() == null) {
            return -1;
        }
        int id = shadowOf(wifi()).getLastEnabledNetwork().first;
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.networkId == id && ("\"" + ssid + "\"").equals(config.SSID)) {
                return id;
            }
        }
        return -1;
    }

    protected void waitLong(String what, BooleanSupplier condition) {
        // phone.waitUntil returns false after 40000 ms without the condition. The failure message
        // adds the screen's description to show where the flow stopped.
        if (!phone.waitUntil(condition, 40000)) {
            fail("timed out waiting for " + what + "; on screen: " + phone.describe());
        }
    }

    /** A new account's first sign-in offers to set up a Piper; the user takes it. */
    protected WifiSetupActivity startSetup() {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        submitLogin(NEW_EMAIL, PASSWORD);
        clickText(R.string.app_set_up_action);
        return waitFor(WifiSetupActivity.class);
    }

    /** Fills in the name step and taps Next. */
    protected void nameAndSerial(WifiSetupActivity setup, String name, String serial) {
        // Waits for the serial field so the name step's views exist before text is typed.
        waitUntil("the name step", () -> setup.findViewById(R.id.serial) != null);
        ((TextView) setup.findViewById(R.id.name)).setText(name);
        ((TextView) setup.findViewById(R.id.serial)).setText(serial);
        setup.findViewById(R.id.save_button).performClick();
    }

    /** From the start through naming to the Piper's own network joined and its clock set. */
    protected WifiSetupActivity joinPiper() {
        grantPrerequisites();
        WifiSetupActivity setup = startSetup();
        connectToPiper(setup);
        // The network list comes only after the device answers on its own network, so the long
        // timeout is used.
        waitLong("the network list", () -> currentStep(setup) instanceof WifiNetworkListFragment);
        return setup;
    }

    /** Names the new Piper, then the phone joins its own network when the user taps Connect. */
    protected void connectToPiper(WifiSetupActivity setup) {
        nameAndSerial(setup, "Study", SERIAL);
        waitUntil("the connect step", () -> currentStep(setup) instanceof WifiConnectFragment);
        clickText(R.string.ev_connect_action);
        // After Connect the app should enable PIPER_SSID. phoneJoins then reports the phone as on
        // it, letting the flow reach the device.
        phoneJoins(PIPER_SSID);
    }

    /** Opens the home network's row in the Piper's list, types its password and taps OK. */
    protected void pickNetwork(WifiSetupActivity setup, String ssid, String password) {
        waitLong(ssid + " in the Piper's list", () -> phone.find(ssid) != null);
        phone.tap(ssid);
        // The password field and OK button are in the row two levels above the name's text view,
        // which appears after the tap.
        View row = (View) phone.find(ssid).getParent().getParent();
        ((TextView) row.findViewById(R.id.wifi_network_password)).setText(password);
        row.findViewById(R.id.ok_button).performClick();
        waitUntil("the confirm step", () -> currentStep(setup) instanceof WifiConfirmFragment);
    }

    /**
     * Each step is a fragment in the container, so the one there is the current step. It is null
     * before any step is added.
     */
    protected static android.support.v4.app.Fragment currentStep(WifiSetupActivity setup) {
        return setup.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the console's drawer and taps the item. */
    protected void openDrawerItem(ConsoleActivity console, int title) {
        DrawerLayout drawer = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        waitUntil("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        clickText(title);
    }
}
