/*
 * Implementations return current when its type fits, and otherwise build a new player for the
 * given camera view and device.
 */
package com.evvovio.piper.video;

/**
 * Gives the player a video source needs. It returns the current player when that one already
 * fits, so the caller keeps it running.
 */
public interface VideoPlayerFactory {
    PiperVideoPlayer createPlayer(PiperVideoPlayer current, CameraController cameraController, String deviceIdHash);
}
