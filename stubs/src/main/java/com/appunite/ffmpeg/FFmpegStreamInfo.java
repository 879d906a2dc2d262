// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

/**
 * Stand-in for the AndroidFFmpeg player's stream description; the stand-in player decodes nothing,
 * so there is nothing to describe.
 */
public class FFmpegStreamInfo {
}
