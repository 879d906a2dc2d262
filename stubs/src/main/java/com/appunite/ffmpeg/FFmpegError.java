// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

/**
 * Stand-in for the AndroidFFmpeg player's error.
 */
public class FFmpegError {

    public int errorCode;

    public FFmpegError(int errorCode) {
        this.errorCode = errorCode;
    }
}
