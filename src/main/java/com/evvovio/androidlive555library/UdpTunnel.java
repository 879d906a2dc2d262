/*
 * Bridges a UDP address and port to a TCP address and port by calling startNative with a TTL of
 * 255. start runs that call on a thread named "udptunnel" after an optional delay, and mIsRunning
 * guards against a second start while one is active. The flag clears when startNative returns, and
 * stop calls stopNative.
 */
package com.evvovio.androidlive555library;

import android.util.Log;

public class UdpTunnel {
    private static final int DEFAULT_TTL = 255;
    private String mTcpAddress;
    private int mTcpPort;
    private String mUdpAddress;
    private int mUdpPort;
    private int mUdpTTL;
    private boolean mIsRunning;
    public UdpTunnel(String udpAddress, int udpPort, String tcpAddress,
            int tcpPort) {
        this.mUdpAddress = udpAddress;
        this.mTcpAddress = tcpAddress;
        this.mUdpPort = udpPort;
        this.mTcpPort = tcpPort;
        this.mUdpTTL = DEFAULT_TTL;
    }
    
    public String getUdpAddress () {
        return mUdpAddress;
    }
    
    public int getUdpPort() {
        return mUdpPort;
    }
    
    public int getTcpPort() {
        return mTcpPort;
    }
    
    public synchronized boolean isRunning() {
        return this.mIsRunning;
    }
    /**
     * A delay of 0 or less skips the sleep. An interrupted sleep is logged and the tunnel starts
     * anyway.
     */
    public synchronized void start(final long delayMs) {
        if (!isRunning()) {
            mIsRunning = true;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if (delayMs > 0) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            Log.w("udptunnel", "thread delay sleep interrupted.");
                        }
                    }
                    startNative(mUdpAddress, mUdpPort, mTcpAddress, mTcpPort, mUdpTTL);
                    // This is cleared after startNative returns, which lets a later start launch a
                    // new tunnel.
                    mIsRunning = false;
                }
            }, "udptunnel")).start();
        }
    }
    
    public void stop() {
        stopNative();
    }
    
    private native static void initNative();

    private native void startNative(String udpAddress, int udpPort,
            String tcpAddress, int tcpPort, int ttl);

    private native void stopNative();
    

    static {
        // The native library loads and initNative runs once, when the class is first loaded.
        System.loadLibrary("udptunnel");
        initNative();
    }
}
