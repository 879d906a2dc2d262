/*
 * Turns download, cancel, pause and resume calls into explicit intents for the download service
 * and delivers each one through startService on the stored context. Only the download command
 * carries extras, the event id and the media's id hash. The other three are bare actions that name
 * no download, so they apply to whatever the service is currently running.
 */
package com.evvovio.piper.service.download;

import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.model.Media;
import com.evvovio.piper.ui.widgets.TaskState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands download commands to the download service as intents with the actions and extras below.
 * The started download's task becomes the primary one in {@link DownloadStateManager}, which the
 * service reports progress to.
 */
public class ServiceDownloadController implements DownloadController {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceDownloadController.class);

    public static final String ACTION_DOWNLOAD = "com.evvovio.piper.service.download.DOWNLOAD";
    public static final String ACTION_CANCEL = "com.evvovio.piper.service.download.CANCEL";
    public static final String ACTION_PAUSE = "com.evvovio.piper.service.download.PAUSE";
    public static final String ACTION_RESUME = "com.evvovio.piper.service.download.RESUME";
    public static final String EXTRA_EVENT_ID = "com.evvovio.piper.service.download.EXTRA_EVENT_ID";
    public static final String EXTRA_MEDIA_ID_HASH = "com.evvovio.piper.service.download.EXTRA_MEDIA_ID_HASH";

    /**
     * Named as a string, so this class needs no compile-time reference to the service class.
     */
    private static final String SERVICE_CLASS = "com.evvovio.piper.service.download.DownloadService";

    private final Context context;

    public ServiceDownloadController(Context context) {
        this.context = context;
    }

    @Override
    public void download(int eventId, Media media, TaskState state) {
        // Registered before the intent goes out, so the task is already in place when the service
        // handles the command.
        DownloadStateManager.getInstance().setPrimaryTask(state);
        send(new Intent(ACTION_DOWNLOAD)
                .putExtra(EXTRA_EVENT_ID, eventId)
                .putExtra(EXTRA_MEDIA_ID_HASH, media.getMediaIdHash()));
    }

    @Override
    public void cancel() {
        send(new Intent(ACTION_CANCEL));
    }

    /**
     * Holds the download back while video plays.
     */
    public void pause() {
        // Carries no extras, so it holds back whatever download the service is running.
        send(new Intent(ACTION_PAUSE));
    }

    public void resume() {
        send(new Intent(ACTION_RESUME));
    }

    private void send(Intent intent) {
        LOG.debug("sending {}", intent.getAction());
        // Setting the class makes every intent explicit, so only that service receives it,
        // whatever its action.
        intent.setClassName(context, SERVICE_CLASS);
        context.startService(intent);
    }
}
