/*
 * Two commands; cancel names no event or media, so its arguments do not tie it to one download.
 */
package com.evvovio.piper.service.download;

import com.evvovio.piper.model.Media;
import com.evvovio.piper.ui.widgets.TaskState;

/**
 * Starts and cancels the download of an event's video clip.
 */
public interface DownloadController {
    /**
     * The state follows the download's progress.
     */
    void download(int eventId, Media media, TaskState state);

    void cancel();
}
