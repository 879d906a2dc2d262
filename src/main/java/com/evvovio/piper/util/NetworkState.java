package com.evvovio.piper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkState {

    protected static final Logger log = LoggerFactory.getLogger(NetworkState.class);

    private ConnectivityManager connectivityManager;
    private WifiHelper wifi;

    public NetworkState(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // WifiHelper.create receives the platform WifiManager as returned.
        this.wifi = WifiHelper.create((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * get the current SSID.
     */
    public String getSsid() {
        return wifi.getCurrentSsid();
    }

    /**
     * return true if wifi is enabled
     */
    public boolean isWifiEnabled() {
        // Reports the helper's isConnected state, so this is true only while connected, not merely
        // while the radio is enabled.
        return wifi.isConnected();
    }

    /**
     * return true if we have any connection enabled
     */
    public boolean isNetworkConnected() {
        boolean isConnected = false;
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // disconnected.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // A connection that is still being set up already counts as connected.
            if (activeNetwork.isConnectedOrConnecting()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * returns true if the saved configuration of the network with the given name is disabled
     */
    public boolean isNetworkDisabled(String ssid) {
        return wifi.isNetworkDisabled(ssid);
    }

}
