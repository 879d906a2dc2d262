/*
 * Holds whether wifi is enabled and an active SSID, both set only through the two-argument
 * constructor. The no-argument constructor leaves them false and null. Nothing in this class sets
 * ssidToRemove, so getSsidToRemove returns null.
 */
package com.evvovio.piper.util;

/**
 * Simple holder for wifi state.
 */
public class WifiState {
    private static String wifiEnabledKey = "wifiEnabled";
    private static String activeSsidKey = "activeNetworkSSID";
    private static String ssidToRemoveKey = "networkSSIDToRemove";
    private boolean wifiEnabled;
    private String activeSsid;
    private String ssidToRemove;

    public WifiState() {}
    public WifiState(boolean wifiEnabled, String ssid){
        this.wifiEnabled = wifiEnabled;
        this.activeSsid = ssid;
    }

    public boolean isWifiEnabled(){
        return this.wifiEnabled;
    }

    public String getActiveSsid(){ return this.activeSsid; }

    public String getSsidToRemove() {
        return this.ssidToRemove;
    }

}
