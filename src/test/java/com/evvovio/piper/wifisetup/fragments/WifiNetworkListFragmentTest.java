/*
 * Tests choosing the network the device should join. The first test picks home from the device's
 * list and checks that the confirm step got its name and password with no insecurity warning. The
 * second types a hidden network by hand and shows that the secured option needs a password. It
 * then shows that the open option reaches the confirm step with a warning, and that Go back
 * returns to the form.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.wifisetup.SetupTestCase;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WifiNetworkListFragmentTest extends SetupTestCase {

    @Test
    public void theHomeNetworkIsPickedFromWhatThePiperSees() {
        WifiSetupActivity setup = joinPiper();
        pickNetwork(setup, HOME_SSID, HOME_PASSWORD);

        // The confirm step gets the chosen network as a serialized WifiNetwork in its arguments,
        // so it is read back from there.
        WifiNetwork picked = (WifiNetwork) currentStep(setup).getArguments().getSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK);
        assertEquals(HOME_SSID, picked.getEssid());
        assertEquals(HOME_PASSWORD, picked.getPassword());
        assertNull("a WPA network is not warned about", findText(R.string.setup_warn_when_wifi_insecure));
    }

    @Test
    public void aTypedNetworkNeedsItsPasswordAndAnOpenOneIsWarnedAbout() {
        WifiSetupActivity setup = joinPiper();
        clickText(R.string.ev_setup_other_network_action);
        waitUntil("the network form", () -> currentStep(setup) instanceof WifiConfigureDetailsFragment);
        ((TextView) setup.findViewById(R.id.wifi_network_name)).setText("Hideaway");
        ((RadioGroup) setup.findViewById(R.id.radioGroup1)).getChildAt(1).performClick();
        clickText(R.string.ev_connect_action);
        waitUntil("the password dialog", () -> findText(R.string.setup_network_password_required_message) != null);
        clickText(R.string.app_ok_action);

        ((RadioGroup) setup.findViewById(R.id.radioGroup1)).getChildAt(0).performClick();
        clickText(R.string.ev_connect_action);
        waitUntil("the open network warning", () -> currentStep(setup) instanceof WifiConfirmFragment
                && findText(R.string.setup_warn_when_wifi_insecure) != null);
        assertTrue(((WifiNetwork) currentStep(setup).getArguments().getSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK)).isHidden());
        clickText(R.string.app_go_back_action);
        waitUntil("the network form again", () -> currentStep(setup) instanceof WifiConfigureDetailsFragment);
    }
}
