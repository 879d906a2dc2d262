package com.evvovio.piper.wifisetup;

import com.evvovio.piper.ui.PiperBaseActivity;

/**
 * Hosts the Wi-Fi setup of a Piper: of the first one, or with EXTRA_SLAVE_SETUP of another one
 * that joins the Wi-Fi network of the first (EXTRA_MASTER_WIFI_NETWORK, a WifiNetwork).
 */
public class WifiSetupActivity extends PiperBaseActivity {

    public static final String EXTRA_SLAVE_SETUP = "EXTRA_SLAVE_SETUP";
    public static final String EXTRA_MASTER_WIFI_NETWORK = "EXTRA_MASTER_WIFI_NETWORK";
    /** Arguments the steps share: the serial the user typed, the Piper's board serial and its whitelist flags. */
    public static final String EXTRA_USER_SERIAL_NUMBER = "EXTRA_USER_SERIAL_NUMBER";
    public static final String EXTRA_BIG_BOARD = "EXTRA_BIG_BOARD";
    public static final String EXTRA_WHITELISTED = "EXTRA_WHITELISTED";
}
