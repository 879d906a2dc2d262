// Stand-in for the cloud's video recorder (the CVR streamer the cloud's cvr_url names, port 4554;
// a server not rebuilt): it takes the app's playback streams on this machine.
package com.evvovio.piper.host.video;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on 127.0.0.1:4554 (the streamer's host name leads here, stubs/cloud/hosts) while it is
 * up. Each stream asks to PLAY rtsp://host:4554/{device_id_hash} from a position (Range:
 * clock=...); the recorder keeps "{device_id_hash} {position}" for each, in order, and holds the
 * stream open until the player leaves it.
 */
public final class CloudRecorder {
    public static final int PORT = 4554;
    private static final Logger LOG = LoggerFactory.getLogger(CloudRecorder.class);

    private static final List<String> PLAYS = new ArrayList<>();
    private static ServerSocket server;

    private CloudRecorder() {
    }

    /** Up, if it was not, with no streams played. */
    public static synchronized void reset() {
        PLAYS.clear();
        if (server == null) {
            try {
                server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException("the cloud recorder cannot listen on " + PORT, e);
            }
            final ServerSocket listening = server;
            Natives.daemon("cloud-recorder", new Runnable() {
                @Override
                public void run() {
                    while (!listening.isClosed()) {
                        try {
                            serve(listening.accept());
                        } catch (IOException e) {
                            LOG.debug("cloud recorder: {}", e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /** Down: streams are refused until reset. */
    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                LOG.debug("closing the cloud recorder: {}", e.getMessage());
            }
            server = null;
        }
    }

    /** The streams played so far: "{device_id_hash} {position}" each. */
    public static synchronized List<String> plays() {
        return new ArrayList<>(PLAYS);
    }

    private static void serve(final Socket socket) {
        Natives.daemon("cloud-recorder-stream", new Runnable() {
            @Override
            public void run() {
                try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
                    String device = null;
                    String position = null;
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        if (line.startsWith("PLAY ")) {
                            String path = URI.create(line.split(" ")[1]).getPath();
                            device = path.substring(path.lastIndexOf('/') + 1);
                        } else if (line.startsWith("Range: clock=")) {
                            position = line.substring("Range: clock=".length());
                        }
                    }
                    synchronized (CloudRecorder.class) {
                        PLAYS.add(device + " " + position);
                    }
                    while (in.read() != -1) {
                        // the stream runs until the player leaves
                    }
                } catch (IOException | RuntimeException e) {
                    LOG.debug("cloud recorder stream: {}", e.getMessage());
                }
            }
        });
    }
}
