// Stand-in for the native RTSP client (live555: libc++_shared + librtspclient, no .so here): a
// Robolectric shadow of RTSPClient's native methods, registered in
// src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The playback thread (runPlaybackThreadNative) carries out play and playLive in turn until
 * shutdown. Each opens the stream: the cloud recorder (server:port, from the position asked) or the
 * live port on the live host (the Piper's AV port behind the relay tunnel), and sends its PLAY
 * request (a refused port is tried again for a while). When the answer's status line is "RTSP/1.0
 * 200 ...", the client reports onFirstFrame and hands the stream's frames to the player's decoder
 * (the callbacks handle); on any other answer, or none, onError(ERROR_NO_STREAM).
 */
@Implements(className = "com.evvovio.androidlive555library.RTSPClient")
public class ShadowRTSPClient {
    /** The error reported for a stream that is refused or not answered. */
    public static final int ERROR_NO_STREAM = -1;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final Runnable SHUTDOWN = new Runnable() {
        @Override
        public void run() {
        }
    };

    @RealObject
    private Object client;

    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private long callbacks;
    private String device = "";
    private String server = "";
    private int port;
    private String liveHost = "";
    private Socket stream;

    @Implementation
    protected int createNative() {
        ReflectionHelpers.setField(client, "nativeContextHandle", Natives.handle());
        return 0;
    }

    @Implementation
    protected int createPlaybackThreadNative(long context, long callbacks, String device, String server, int port,
            String caCertPath, boolean useTLS, String liveHost, int livePort) {
        this.callbacks = callbacks;
        this.device = device;
        this.server = server;
        this.port = port;
        this.liveHost = liveHost;
        return 0;
    }

    /** Blocks, carrying out the play commands, until shutdownNative; 0 then. */
    @Implementation
    protected int runPlaybackThreadNative(long context) {
        try {
            for (Runnable command; (command = commands.take()) != SHUTDOWN; ) {
                command.run();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
        return 0;
    }

    @Implementation
    protected void playNative(long context, final long position) {
        commands.add(new Runnable() {
            @Override
            public void run() {
                String host = server.contains("://") ? URI.create(server).getHost() : server;
                open(host, port, "rtsp://" + host + ":" + port + "/" + device, "Range: clock=" + position + "\r\n");
            }
        });
    }

    @Implementation
    protected void playLiveNative(long context, final int livePort, final String path) {
        commands.add(new Runnable() {
            @Override
            public void run() {
                open(liveHost, livePort, "rtsp://" + liveHost + ":" + livePort + "/" + path, "");
            }
        });
    }

    @Implementation
    protected int shutdownNative(long context) {
        commands.add(SHUTDOWN);
        return 0;
    }

    /**
     * Leaves the stream playing, if any, and opens this one. A refused port is tried again until
     * CONNECT_TIMEOUT_MS has passed: the app plays the live port while its butler is still
     * connecting, before the tunnel listens.
     */
    private void open(String host, int port, String url, String headers) {
        close();
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        try {
            while (true) {
                stream = new Socket();
                try {
                    stream.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    break;
                } catch (ConnectException e) {
                    close();
                    if (System.currentTimeMillis() >= deadline) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // Only a PLAY request goes out on a fresh connection, where a live555 client first
            // sends DESCRIBE and SETUP and issues PLAY within the session that SETUP opened.
            stream.getOutputStream().write(("PLAY " + url + " RTSP/1.0\r\nCSeq: 1\r\n" + headers + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            stream.setSoTimeout(CONNECT_TIMEOUT_MS);
            BufferedReader answer = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.US_ASCII));
            String status = answer.readLine();
            for (String line = status; line != null && !line.isEmpty(); ) {
                line = answer.readLine();
            }
            if (status == null || !status.startsWith("RTSP/1.0 200 ")) {
                throw new IOException("stream refused: " + status);
            }
        } catch (IOException | IllegalArgumentException | InterruptedException e) {
            close();
            ReflectionHelpers.callInstanceMethod(client, "onError", ClassParameter.from(int.class, ERROR_NO_STREAM));
            return;
        }
        ReflectionHelpers.callInstanceMethod(client, "onFirstFrame");
        ShadowPiperRTSPVideoPlayer.frame(callbacks);
    }

    private void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // already gone
            }
            stream = null;
        }
    }
}
