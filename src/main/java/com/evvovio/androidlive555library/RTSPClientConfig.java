/*
 * Holds the connection settings for RTSPClient, a copy constructor, and value equality. prepare
 * uses that equality to decide whether a new playback thread is needed.
 */
package com.evvovio.androidlive555library;

import java.util.Locale;

public class RTSPClientConfig {
    public  String server = "";
    public  int    port;
    public  String caCertPath = "";
    public  String device = "";
    public  String liveHost = "";
    public  int livePort;
    public  boolean useTLS = true;

    public RTSPClientConfig() {

    }

    /**
     * All seven fields are copied. The strings are immutable, so sharing them keeps the copy
     * independent.
     */
    public RTSPClientConfig(RTSPClientConfig copyMe) {
        this.server = copyMe.server;
        this.port = copyMe.port;
        this.caCertPath = copyMe.caCertPath;
        this.device = copyMe.device;
        this.liveHost = copyMe.liveHost;
        this.livePort = copyMe.livePort;
        this.useTLS = copyMe.useTLS;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof RTSPClientConfig) {
            RTSPClientConfig in = (RTSPClientConfig) other;
            // All seven fields take part, so a change to any one, including livePort, makes
            // prepare create again. The string fields must not be null, or this throws.
            if (server.equals(in.server) &&
                    port == in.port &&
                    caCertPath.equals(in.caCertPath)  &&
                    device.equals(in.device) &&
                    liveHost.equals(in.liveHost) &&
                    livePort == in.livePort &&
                    useTLS  == in.useTLS) {
                result = true;
            }
        }
        return result;
    }

    public String toString() {
     // Only four fields appear here; liveHost, livePort and useTLS are left out.
     return String.format(Locale.US, "server=%s,port=%d,caCertPath=%s,device=%s", server, port, caCertPath, device);
    }
}
