/*
 * Runs at most one Download, and the main thread owns the service state. Commands arrive in
 * onStartCommand, the transfer runs inside the request's callback, and every progress step and
 * result is posted back through the main-looper handler. A result is ignored unless its download
 * is still current, so a replaced or cancelled download ends without side effects. The service
 * stops itself once nothing is downloading and no media scan is pending. A lock shared by the
 * commands and the worker blocks writing while the download is paused.
 */
package com.evvovio.piper.service.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.model.CameraConfig;
import com.evvovio.piper.receivers.DownloadNotificationReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the video clip of an event, one at a time, on the commands of
 * ServiceDownloadController: asks the cloud where the clip is, saves it to the Movies folder,
 * reports progress to DownloadStateManager and in a "Video Download" notification, and hands the
 * file to the media scanner. A paused download waits until it is resumed.
 */
public class DownloadService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(DownloadService.class);

    private static final String CHANNEL_ID = "Video Download";
    /**
     * One id serves both the progress and the completion notification, so each replaces the last.
     */
    private static final int NOTIFICATION_ID = 7001;

    /**
     * Downloads finished since the user last opened or cleared the notification.
     */
    private static int downloadCounter;

    /**
     * Carries progress, results and scan answers back to the main thread; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 15: MediaScanNotifier has scanned the file; its content uri, if any, comes along.
            if (msg.what == 15) {
                scanned((Uri) msg.obj);
            }
        }
    };
    /**
     * Guards paused; Download.cancel also notifies on it so that a blocked worker wakes up.
     */
    private final Object pauseLock = new Object();
    /**
     * Written and read only under pauseLock, so it needs no volatile.
     */
    private boolean paused;
    /**
     * The running download, or null; it is changed only on the main thread.
     */
    private Download current;
    /**
     * The saved file that is waiting for the media scanner; while it is set, the service stays
     * alive to post the completion notification.
     */
    private File scanning;

    public static synchronized void resetDownloadCounter() {
        downloadCounter = 0;
    }

    private static synchronized int countDownload() {
        return ++downloadCounter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing and only leads to stopWhenIdle.
        String action = intent == null ? null : intent.getAction();
        LOG.debug("command {}", action);

        if (ServiceDownloadController.ACTION_DOWNLOAD.equals(action)) {
            // The old download is cancelled and replaced. Its later failure post finds it is no
            // longer current and does nothing, so it cannot clear the new download's state.
            if (current != null) {
                current.cancel();
            }
            // Missing extras give event id 0 and a null media hash.
            current = new Download(intent.getIntExtra(ServiceDownloadController.EXTRA_EVENT_ID, 0),
                    intent.getStringExtra(ServiceDownloadController.EXTRA_MEDIA_ID_HASH));
            current.start();
        } else if (ServiceDownloadController.ACTION_CANCEL.equals(action)) {
            // Clearing current here turns the cancelled download's own failure post into a no-op,
            // so the state is reset and the notification removed only once, right away.
            if (current != null) {
                current.cancel();
                DownloadStateManager.getInstance().resetTask(current.eventId);
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                current = null;
            }
        } else if (ServiceDownloadController.ACTION_PAUSE.equals(action)) {
            // Only the flag changes; the worker blocks at its next buffer.
            setPaused(true);
        } else if (ServiceDownloadController.ACTION_RESUME.equals(action)) {
            setPaused(false);
        }

        // Checked after every command, so a pause with nothing running stops the service at once.
        stopWhenIdle();
        // If the process is killed, the service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current != null) {
            current.cancel();
        }
        // Drops pending progress, result and scan messages so that none of them reach the service
        // after it is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            // Wakes a worker blocked in waitWhilePaused so it rechecks the flag on resume.
            pauseLock.notifyAll();
        }
    }

    private void stopWhenIdle() {
        // Both must be clear: a finished download leaves current null but keeps scanning set until
        // the scan answers.
        if (current == null && scanning == null) {
            stopSelf();
        }
    }

    private NotificationCompat.Builder newNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.piper_primary));
    }

    private void showProgress(int progress) {
        // Ongoing so it cannot be swiped away while running; alert-once so each progress update
        // does not sound again.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, newNotification()
                .setContentTitle(getString(R.string.download_in_progress_title))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false)
                .build());
    }

    private void finished(Download download) {
        // Only the current download may finish; a replaced or cancelled one is ignored here.
        if (current != download) {
            return;
        }
        current = null;
        DownloadStateManager.getInstance().startTemporaryTask(download.eventId);

        // Set first because both the handler's scan answer and the fallback below read the file
        // from this field.
        scanning = download.file;
        try {
            new MediaScanNotifier(this, download.file, handler);
        } catch (IllegalStateException e) {
            // No media scanner to reach: the file is shown as it is.
            LOG.warn("media scan failed: {}", e.getMessage());
            scanned(null);
        }
    }

    private void failed(Download download) {
        if (current != download) {
            return;
        }
        current = null;
        DownloadStateManager.getInstance().resetTask(download.eventId);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        // Called here because a failure leaves no scan pending.
        stopWhenIdle();
    }

    private void scanned(Uri uri) {
        File file = scanning;
        // Cleared before the notification is built, so a second scan answer finds nothing and
        // posts no second notification.
        scanning = null;
        if (file != null) {
            Intent view = new Intent(this, DownloadNotificationReceiver.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(uri != null ? uri : Uri.fromFile(file), "video/mp4");
            Intent cleared = new Intent(this, DownloadNotificationReceiver.class)
                    .setAction(DownloadNotificationReceiver.notificationClearedAction);

            Notification notification = newNotification()
                    .setContentTitle(getString(R.string.download_complete_title))
                    .setContentText(getString(R.string.download_complete_message, countDownload()))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getBroadcast(this, 0, view, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setDeleteIntent(PendingIntent.getBroadcast(this, 1, cleared, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        }
        stopWhenIdle();
    }

    /**
     * One clip: the cloud's answer gives its URL, then it is read into the file on the request's
     * thread.
     */
    private class Download implements CloudApiRequest.Callbacks {
        final int eventId;
        final String mediaIdHash;
        final File file;
        /**
         * Set in start; cancel dereferences it, so cancel must come after start.
         */
        private CloudApiRequest request;
        /**
         * Written by the worker in save and read by cancel on the main thread; it stays null until
         * the clip URL is known.
         */
        private volatile Call call;
        /**
         * Set on the main thread and read by the worker between buffers.
         */
        private volatile boolean cancelled;
        /**
         * The last value sent by report, used to skip repeats.
         */
        private int shownProgress;

        Download(int eventId, String mediaIdHash) {
            this.eventId = eventId;
            this.mediaIdHash = mediaIdHash;
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Piper");
            // The same media hash always maps to the same file, which a new download overwrites.
            file = new File(folder, "Piper-" + mediaIdHash + ".mp4");
        }

        void start() {
            // Shows progress of 1 at once, before the cloud has answered.
            report(1);
            request = ((PiperApplication) getApplication()).getBackend().getApiRequests()
                    .getStreamRedirect(mediaIdHash, "video-url");
            request.setCallbacks(this);
            request.execute();
        }

        void cancel() {
            cancelled = true;
            // Cancels both phases: the request for the clip's URL and, if the transfer has
            // started, the transfer itself.
            request.cancel();
            if (call != null) {
                // OkHttp's cancel makes a blocked execute or read throw IOException, which ends up
                // in onError.
                call.cancel();
            }
            // Wakes a paused worker so it sees cancelled and stops waiting.
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        @Override
        public void onSuccess(ApiResponse response) {
            CameraConfig clip = new CameraConfig();
            // A non-OK answer leaves the clip empty, so both paths end in the URL check below.
            if (response.isOk()) {
                response.handleObject(clip);
            }
            if (clip.getUrl() == null) {
                onError(new IOException("no clip for " + mediaIdHash + " (" + response.getStatusCode() + ")"));
                return;
            }

            try {
                save(clip.getUrl());
                // Reported as saved only after the whole body is written and both streams are
                // closed.
                post(true);
            } catch (IOException | InterruptedException e) {
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            if (!cancelled) {
                LOG.error("download of {} failed: {}", mediaIdHash, e.getMessage());
            }
            // Removes the partial or empty file, including after a cancel.
            file.delete();
            // failed() ignores this if the download is no longer current.
            post(false);
        }

        private void save(String url) throws IOException, InterruptedException {
            // Creates the folder on first use; only a failed mkdirs on a missing folder aborts.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("cannot make " + file.getParent());
            }
            // A new client for each clip; the call is stored before execute so that cancel can
            // reach it.
            call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body aborts before the file is opened.
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("clip answered " + response.code());
                }
                // contentLength is -1 when the length is unknown; no updates are sent then, and
                // progress stays at 1.
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before its write, so at most one buffer is
                        // held while paused.
                        waitWhilePaused();
                        if (cancelled) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // Below 100 while running: 100 shows the clip as saved.
                        if (total > 0) {
                            // For a 10,000,000-byte clip, the first 8192 bytes give 819,200 /
                            // 10,000,000 = 0, shown as 1, and the last buffer gives 100, shown as
                            // 99. That is about 1,200 reads but at most 99 distinct values.
                            report((int) Math.max(1, Math.min(99, done * 100 / total)));
                        }
                    }
                }
            }
        }

        private void waitWhilePaused() throws InterruptedException {
            synchronized (pauseLock) {
                // The loop guards against spurious wakeups and ends on cancel as well as on
                // resume.
                while (paused && !cancelled) {
                    // wait releases the lock so setPaused and cancel can run; an interrupt
                    // propagates and ends in onError.
                    pauseLock.wait();
                }
            }
        }

        private void report(final int progress) {
            // Skips repeats and anything after a cancel, so at most one runnable is posted per new
            // value.
            if (progress == shownProgress || cancelled) {
                return;
            }
            shownProgress = progress;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops updates from a download that has since been replaced or cancelled.
                    if (current == Download.this) {
                        DownloadStateManager.getInstance().setProgress(eventId, progress);
                        showProgress(progress);
                    }
                }
            });
        }

        private void post(final boolean saved) {
            // Results always go through the main thread, so finished and failed change current and
            // scanning without locking.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (saved) {
                        finished(Download.this);
                    } else {
                        failed(Download.this);
                    }
                }
            });
        }
    }
}
