/*
 * Holds the network details a device last reported, read from a heartbeat JSON object. readJson
 * fills in the addresses, timestamp and ports first, then reads the port-forward method, relay
 * server and message only when isStale returns false.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class Heartbeat implements JsonModel {
    private long timestamp;
    private long staleAfter;

    private String ipAddress;
    private String wifiIpAddress;
    private String wifiEssid;
    private String wifiBssid;
    private String portForwardMethod;
    private int publicApiPort; // "port_api_public"
    private int localApiPort;  //port_api_local
    private String relayServer;
    private String message;

    public String getWifiIpAddress() {
        return wifiIpAddress;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getRelayServer() {
        return relayServer;
    }

    @Override
    public void readJson(JSONObject json) {
        ipAddress = json.optString("ip_address");
        wifiIpAddress = json.optString("wifi_ip_address");
        wifiEssid = json.optString("wifi_essid");
        timestamp = json.optLong("timestamp");
        // A port missing from the JSON becomes -1 rather than 0.
        publicApiPort = json.optInt("port_api_public", -1);
        localApiPort = json.optInt("port_api_local", -1);
        wifiBssid = json.optString("wifi_bssid");
        if (!isStale()) {
            portForwardMethod = json.optString("port_api_port_forward_method");
            relayServer = json.optString("port_api_relay_server");
            message = json.optString("port_api_message");
        }
    }

    /**
     * Stale means the timestamp is earlier than staleAfter; with both at 0, the heartbeat is not
     * stale.
     */
    public boolean isStale() {
        return timestamp < staleAfter;
    }
}
