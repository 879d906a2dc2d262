/*
 * A factory for RTSP players: it keeps a current PiperRTSPVideoPlayer and replaces any other
 * player, or none, with a new one.
 */
package com.evvovio.piper.video.stream;

import com.evvovio.piper.video.CameraController;
import com.evvovio.piper.video.PiperRTSPVideoPlayer;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.evvovio.piper.video.VideoPlayerFactory;

/**
 * Source of the RTSP streams: the live stream through the device's tunnel and the cloud
 * recorder's playback both play in a PiperRTSPVideoPlayer.
 */
public class CvrStreamSource implements VideoPlayerFactory {

    public static VideoPlayerFactory create() {
        return new CvrStreamSource();
    }

    @Override
    public PiperVideoPlayer createPlayer(PiperVideoPlayer current, CameraController cameraController, String deviceIdHash) {
        // instanceof is false for null, so the first call builds a new player; stopping a replaced
        // player is left to the caller.
        if (current instanceof PiperRTSPVideoPlayer) {
            return current;
        }
        return new PiperRTSPVideoPlayer(cameraController, deviceIdHash);
    }
}
