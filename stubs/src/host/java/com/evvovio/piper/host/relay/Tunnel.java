// Stand-in for one connection of the native Butler library through the Piper relay: the local
// control, AV and two-way ports on 127.0.0.1, each leading to the Piper's own port.
package com.evvovio.piper.host.relay;

import com.evvovio.piper.host.device.PiperDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the three local ports a butler was started with and forwards each connection to the
 * Piper's API, AV and audio ports, until it is closed: by stopNative, or by the Piper leaving the
 * relay or being reset. Closing it from another thread waits (briefly) for the butler's thread to
 * leave startNative and finish, so the Java side has seen the butler stop.
 */
final class Tunnel implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(Tunnel.class);

    final long handle;
    private final Thread butlerThread = Thread.currentThread();
    private final List<Closeable> open = new ArrayList<>();
    private PiperDevice device;
    private boolean closed;

    Tunnel(long handle) {
        this.handle = handle;
    }

    /** Opens the ports and starts forwarding; false (all closed again) if a port cannot be had. */
    boolean open(PiperDevice piper, int controlPort, int avPort, int twoWayPort) {
        synchronized (this) {
            if (closed) {
                return false;
            }
            device = piper;
            try {
                listen(controlPort, piper.getApiPort());
                listen(avPort, piper.getAvPort());
                listen(twoWayPort, piper.getAudioPort());
            } catch (IOException e) {
                LOG.error("{}: cannot open the tunnel's ports: {}", piper.getHash(), e.getMessage());
                shut();
                return false;
            }
        }
        piper.attach(this);
        return true;
    }

    /** Blocks until the tunnel is closed, as the native start does. */
    synchronized void await() {
        while (!closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void close() {
        PiperDevice piper;
        synchronized (this) {
            piper = device;
            shut();
        }
        if (piper != null) {
            piper.detach(this);
        }
        if (Thread.currentThread() != butlerThread) {
            try {
                butlerThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void shut() {
        closed = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                LOG.debug("closing: {}", e.getMessage());
            }
        }
        open.clear();
        notifyAll();
    }

    private void listen(int localPort, final int piperPort) throws IOException {
        final ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        forward(server.accept(), piperPort);
                    } catch (IOException e) {
                        LOG.debug("tunnel port {}: {}", server.getLocalPort(), e.getMessage());
                    }
                }
            }
        });
    }

    private void forward(Socket client, int piperPort) throws IOException {
        Socket piper;
        synchronized (this) {
            if (closed) {
                client.close();
                return;
            }
            piper = new Socket(InetAddress.getLoopbackAddress(), piperPort);
            open.add(client);
            open.add(piper);
        }
        AtomicInteger running = new AtomicInteger(2);
        pump(client, piper, running);
        pump(piper, client, running);
    }

    /**
     * Copies one direction; at its end the other side's output is shut, as TCP passes it on. When
     * both directions have ended, or one fails, the pair is closed.
     */
    private void pump(final Socket from, final Socket to, final AtomicInteger running) {
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                boolean done = false;
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                    to.shutdownOutput();
                    done = running.decrementAndGet() == 0;
                } catch (IOException e) {
                    LOG.debug("tunnel stream ended: {}", e.getMessage());
                    done = true;
                }
                if (done) {
                    drop(from);
                    drop(to);
                }
            }
        });
    }

    private synchronized void drop(Socket socket) {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            LOG.debug("closing: {}", e.getMessage());
        }
    }

    private void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "relay-tunnel-" + handle);
        thread.setDaemon(true);
        thread.start();
    }
}
