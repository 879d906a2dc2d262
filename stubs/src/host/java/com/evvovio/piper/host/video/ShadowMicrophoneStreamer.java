// Stand-in for the native microphone streamer (libaudiostreamer, no .so here): a Robolectric
// shadow of MicrophoneStreamer's native methods, registered in
// src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The event loop (enterLoopNative) blocks until exitLoopNative; while it runs, each buffer of
 * recorded samples goes out as one UDP datagram to the loop's address and port (the UDP tunnel's
 * end). Samples sent while no loop runs are dropped.
 */
@Implements(className = "com.evvovio.androidlive555library.MicrophoneStreamer")
public class ShadowMicrophoneStreamer {

    private DatagramSocket socket;
    private InetSocketAddress target;
    private boolean exit;

    @Implementation
    protected void initNative() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void enterLoopNative(String udpAddress, int udpPort) {
        synchronized (this) {
            target = new InetSocketAddress(udpAddress, udpPort);
            while (!exit) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            exit = false;
            target = null;
        }
    }

    @Implementation
    protected synchronized void exitLoopNative() {
        exit = true;
        notifyAll();
    }

    @Implementation
    protected void sendSampleBytesNative(byte[] buffer, int offset, int size) {
        InetSocketAddress to;
        synchronized (this) {
            to = target;
        }
        if (to != null) {
            try {
                socket.send(new DatagramPacket(buffer, offset, size, to));
            } catch (IOException e) {
                // a datagram that cannot go out is lost, as on the network
            }
        }
    }

    @Implementation
    protected void destroyNative() {
        socket.close();
    }
}
