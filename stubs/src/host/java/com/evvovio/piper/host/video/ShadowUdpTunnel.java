// Stand-in for the native UDP tunnel (libudptunnel, no .so here): a Robolectric shadow of
// UdpTunnel's native methods, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * startNative listens on the UDP address and port, connects to the TCP address and port (the
 * relay tunnel's two-way audio port) and writes each datagram's bytes there, blocking until
 * stopNative or until either side fails.
 */
@Implements(className = "com.evvovio.androidlive555library.UdpTunnel")
public class ShadowUdpTunnel {

    private DatagramSocket udp;
    private Socket tcp;
    private boolean stopped;

    @Implementation
    protected void startNative(String udpAddress, int udpPort, String tcpAddress, int tcpPort, int ttl) {
        try (DatagramSocket in = new DatagramSocket(new InetSocketAddress(udpAddress, udpPort));
                Socket out = new Socket(tcpAddress, tcpPort)) {
            synchronized (this) {
                if (stopped) {
                    return;
                }
                udp = in;
                tcp = out;
            }
            OutputStream sink = out.getOutputStream();
            byte[] buffer = new byte[65536];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (true) {
                in.receive(packet);
                sink.write(packet.getData(), packet.getOffset(), packet.getLength());
            }
        } catch (IOException e) {
            // stopped, or a side that cannot be had or has gone
        } finally {
            synchronized (this) {
                udp = null;
                tcp = null;
                stopped = false;
            }
        }
    }

    @Implementation
    protected synchronized void stopNative() {
        stopped = true;
        close(udp);
        close(tcp);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
