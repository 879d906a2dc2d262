// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

/**
 * Stand-in for the AndroidFFmpeg player's display: told which player it shows.
 */
public interface FFmpegDisplay {

    void setMpegPlayer(FFmpegPlayer player);
}
