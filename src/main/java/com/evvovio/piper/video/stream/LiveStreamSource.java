/*
 * A factory for recorded-clip players: it keeps a current PiperRecordedVideoPlayer and replaces
 * anything else with a new one bound to the given camera view and device.
 */
package com.evvovio.piper.video.stream;

import com.evvovio.piper.video.CameraController;
import com.evvovio.piper.video.PiperRecordedVideoPlayer;
import com.evvovio.piper.video.PiperVideoPlayer;
import com.evvovio.piper.video.VideoPlayerFactory;

/**
 * Source of the recorded clips: the clip URL the cloud gives plays in a PiperRecordedVideoPlayer.
 */
public class LiveStreamSource implements VideoPlayerFactory {

    public static VideoPlayerFactory create() {
        return new LiveStreamSource();
    }

    @Override
    public PiperVideoPlayer createPlayer(PiperVideoPlayer current, CameraController cameraController, String deviceIdHash) {
        // A subclass of PiperRecordedVideoPlayer also fits and is reused.
        if (current instanceof PiperRecordedVideoPlayer) {
            return current;
        }
        return new PiperRecordedVideoPlayer(cameraController, deviceIdHash);
    }
}
