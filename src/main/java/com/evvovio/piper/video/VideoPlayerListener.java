/*
 * PiperVideoPlayer calls these only through its notify methods, and onCompleted always comes right
 * after an onProgress whose playing flag is false.
 */
package com.evvovio.piper.video;

/**
 * Events of a PiperVideoPlayer. An error code of 0 means the source loaded; positions and
 * durations are in milliseconds.
 */
public interface VideoPlayerListener {
    void onVideoSourceLoaded(int errorCode);

    void onPlaying();

    void onPaused();

    void onStopped();

    void onCompleted();

    void onProgress(long position, long duration, boolean playing);
}
