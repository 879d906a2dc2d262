// Stand-in for the cloud's video recorder (the CVR streamer the cloud's cvr_url names, port 4554;
// a server not rebuilt): it takes the app's playback streams on this machine, each from a position
// inside one of the cloud stand-in's recordings.
package com.evvovio.piper.host.video;

import com.appunite.ffmpeg.FFmpegPlayer;
import com.evvovio.piper.host.cloud.PiperCloud;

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
 * clock=..., in seconds); the recorder keeps "{device_id_hash} {position}" for each, in order. It
 * answers "RTSP/1.0 200 OK" when the position lies inside one of that Piper's recordings (the
 * cloud's events with a clip, each CLIP_SECONDS long from its event's device time), else "RTSP/1.0
 * 404 Not Found", and holds the stream open until the player leaves it.
 */
public final class CloudRecorder {
    public static final int PORT = 4554;
    /** A recording's length: its clip's, as the clip player stand-in plays it. */
    private static final long CLIP_SECONDS = FFmpegPlayer.CLIP_LENGTH / 1000;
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

    /** The streams asked for so far, answered or refused: "{device_id_hash} {position}" each. */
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
                    String status = recorded(device, position) ? "200 OK" : "404 Not Found";
                    s.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // No media follows the answer here: the connection only stays open until the
                    // player closes it, where a recorder serving playback sends the recording's
                    // video after a 200.
                    while (in.read() != -1) {
                        // the stream runs until the player leaves
                    }
                } catch (IOException | RuntimeException e) {
                    LOG.debug("cloud recorder stream: {}", e.getMessage());
                }
            }
        });
    }

    /** Whether the position (seconds) lies inside one of the Piper's recordings. */
    private static boolean recorded(String device, String position) {
        long at;
        try {
            at = Long.parseLong(position);
        } catch (NumberFormatException e) {
            return false;
        }
        for (long start : PiperCloud.recordings(device)) {
            if (at >= start && at < start + CLIP_SECONDS) {
                return true;
            }
        }
        return false;
    }
}
