// Stand-in for the AndroidFFmpeg player library, which no registry reachable here serves.
package com.appunite.ffmpeg;

/**
 * Stand-in for the AndroidFFmpeg player's exception for a call that needs an open source.
 */
public class NotPlayingException extends Exception {

    public NotPlayingException() {
        super("no data source is open");
    }
}
