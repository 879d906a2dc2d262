// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

/**
 * Stand-in for the AndroidFFmpeg player's listener; the player calls it on the main thread.
 */
public interface FFmpegListener {

    /** The source is open; error is null on success. */
    void onFFDataSourceLoaded(FFmpegError error, FFmpegStreamInfo[] streams);

    void onFFResume(NotPlayingException result);

    void onFFPause(NotPlayingException result);

    void onFFStop();

    void onFFUpdateTime(long position, long duration, boolean finished);

    void onFFSeeked(NotPlayingException result);
}
