/*
 * Background job that fetches a device's thumbnail on JobIntentService's worker thread. A cached
 * file younger than a minute is returned at once unless noCache is set. Otherwise the job
 * registers with TransportManager, waits up to seven seconds for the device to report a connected
 * transport, then downloads from localhost on that transport's API port into the cache file. On
 * failure, an existing cache file of any age is reported instead, flagged as cached. Replies go
 * through the caller's Messenger as a what 1 message whose Bundle holds hash, path and cache flag.
 */
package com.elnotra.piper.thumbnails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evvovio.piper.logging.LogConfigurator;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.transport.TransportManager;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailService extends JobIntentService {
    private static Logger LOG = LoggerFactory.getLogger(ThumbnailService.class);

    /**
     * Keys are prefixed with the class's canonical name so they cannot collide with other intent
     * extras.
     */
    private static String CLASS_NAME = ThumbnailService.class.getCanonicalName();
    private static final String ACTION_GET_THUMBNAIL = CLASS_NAME + ".ACTION_GET_THUMBNAIL";
    private static final String EXTRA_MESSENGER = CLASS_NAME + ".EXTRA_MESSENGER";
    public static final String EXTRA_DEVICE_ID_HASH = CLASS_NAME + ".EXTRA_DEVICE_ID_HASH";
    public static final String EXTRA_IS_CACHED = CLASS_NAME + ".EXTRA_IS_CACHED";
    public static final String EXTRA_NOCACHE = CLASS_NAME + ".EXTRA_NOCACHE";
    public static final String EXTRA_THUMBNAIL_PATH = CLASS_NAME + ".EXTRA_THUMBNAIL_PATH";

    /**
     * Created with the service on the main thread, so listener registration and removal posted
     * here run on the main thread, not the worker thread.
     */
    private Handler handler = new Handler();

    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private Messenger replyMessenger;

    public static void start(Context context,
                             String deviceIdHash,
                             boolean noCache,
                             Messenger workResultMessenger) {
        Intent intent = new Intent(context, ThumbnailService.class);
        intent.setAction(ACTION_GET_THUMBNAIL);
        intent.putExtra(EXTRA_DEVICE_ID_HASH, deviceIdHash);
        intent.putExtra(EXTRA_NOCACHE, noCache);
        intent.putExtra(EXTRA_MESSENGER, workResultMessenger);
        // JobIntentService requires the same job id for every piece of work enqueued for this
        // class.
        enqueueWork(context, ThumbnailService.class, 30002, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();

        if (ACTION_GET_THUMBNAIL.equals(action)) {

            final String deviceIdHash = intent.getStringExtra(EXTRA_DEVICE_ID_HASH);
            boolean noCache = intent.getBooleanExtra(EXTRA_NOCACHE, false);
            // Stored for sendResult, so it must be set before fetchThumbnail runs.
            replyMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);

            fetchThumbnail(deviceIdHash, noCache);
        }
    }

    private void fetchThumbnail(final String deviceIdHash, boolean noCache) {

        LogConfigurator.setDevice(deviceIdHash);

        File standardCheckFile = getFileStreamPath(buildCacheFileName(deviceIdHash));

        // a thumbnail younger than a minute is reused unless caching is disabled
        if (!noCache && standardCheckFile.exists() && standardCheckFile.lastModified() + 60_000 > System.currentTimeMillis()) {
            LOG.debug("returning cached image");
            sendResult(deviceIdHash, standardCheckFile.getAbsolutePath(), true);
            return;
        }


        // Capacity one: the first matching connected report is kept, and later offers fail and are
        // ignored. The queue hands the transport from the thread that runs the listener to the
        // blocked worker thread.
        final BlockingQueue<TransportInfo> transports
                = new LinkedBlockingQueue<>(1);

        final TransportManager.TransportInfoListener listener = new TransportManager.TransportInfoListener() {
            @Override
            public void onTransportChanged(TransportInfo i) {
                LOG.debug("onTransportStateChanged {}, waiting for {}", i.deviceId, deviceIdHash);
                if (deviceIdHash.equals(i.deviceId)
                        && i.connectionState == TransportInfo.ConnectionState.CONNECTED) {
                    LOG.debug("onTransportStateChanged criteria met");
                    if (transports.offer(i)) {
                        LOG.debug("{} placed in queue {}", i, transports);
                    }
                }
            }
        };

        final TransportManager manager = TransportManager.getInstance();

        Runnable startRegisterRunnable = new Runnable() {
            @Override
            public void run() {
                manager.registerListener(deviceIdHash, listener);
            }
        };

        TransportInfo info = manager.getTransportInfo(deviceIdHash);

        // Registers at once when the device's known transport is the default one; otherwise
        // registration waits one second, which shortens the seven-second wait below to about six.
        if (info != null && info.defaultTransport) {
            handler.post(startRegisterRunnable);
        } else {
            handler.postDelayed(startRegisterRunnable, 1_000);
        }

        // wait for the device's transport to report a connected state
        TransportInfo transportInfo;

        try {
            // Blocks the worker thread; null means the timeout passed or the wait was interrupted,
            // and both take the fallback path.
            transportInfo = transports.poll(7, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.debug("wait for transport interrupted");
            transportInfo = null;
        }

        // Posted on the same handler as the registration, so removal runs after it. Every exit
        // path below posts it exactly once.
        Runnable stopRegisterRunnable = new Runnable() {
            @Override
            public void run() {
                manager.unregisterListener(deviceIdHash, listener);
            }
        };

        if (transportInfo == null) {
            LOG.error("wait for transport timeout reached");
            reportBackupThumbnail(deviceIdHash, standardCheckFile);
            handler.post(stopRegisterRunnable);
            return;
        }

        // Accepts only real TCP ports, 1 to 65535; anything else is treated like a timeout.
        if (transportInfo.apiPort <= 0 || transportInfo.apiPort > 65535) {
            LOG.error("transportInfo.apiPort is invalid ({}), cannot send request",
                    transportInfo.apiPort);
            reportBackupThumbnail(deviceIdHash, standardCheckFile);
            handler.post(stopRegisterRunnable);
            return;
        }

        LOG.debug("sending thumbnail request over port {}", transportInfo.apiPort);

        ThumbnailDownloader downloader
                = new ThumbnailDownloader(getHttpClient(), getBaseContext());

        HttpUrl url;
        try {
            url = new HttpUrl.Builder()
                    .scheme("http")
                    .host("localhost")
                    .port(transportInfo.apiPort)
                    .encodedPath("/video/thumbnail")
                    .build();
        } catch (IllegalArgumentException e) {
            LOG.error("{} {}", e.getClass(), e.getMessage());
            handler.post(stopRegisterRunnable);
            return;
        }

        // Writes to the same file name the freshness check reads, so a successful download also
        // refreshes the cache.
        String path = downloader.download(url, buildCacheFileName(deviceIdHash));

        if (path != null) {
            sendResult(deviceIdHash, path, false);
        } else {
            LOG.error("error downloading or writing thumbnail.");
            reportBackupThumbnail(deviceIdHash, standardCheckFile);
        }
        handler.post(stopRegisterRunnable);
    }

    /**
     * For example, the hash "abc" maps to thumb-abc.jpg in the app's private files directory.
     */
    public static String buildCacheFileName(final String deviceIdHash) {
        return "thumb-" + deviceIdHash + ".jpg";
    }

    private void reportBackupThumbnail(String deviceIdHash, File backupThumb) {
        if (backupThumb.exists()) {
            LOG.debug("reporting cached backup thumbnail");
            sendResult(deviceIdHash, backupThumb.getAbsolutePath(), true);
        } else {
            LOG.debug("no cached backup thumbnail to provide");
        }
    }

    private void sendResult(String deviceIdHash, String path, boolean isCached) {

        Message replyMessage = Message.obtain();
        // The value ThumbnailRegistry's ReplyHandler checks before reading the Bundle.
        replyMessage.what = 1;
        Bundle data = new Bundle();
        data.putString(EXTRA_DEVICE_ID_HASH, deviceIdHash);
        data.putString(EXTRA_THUMBNAIL_PATH, path);
        data.putBoolean(EXTRA_IS_CACHED, isCached);
        replyMessage.setData(data);
        try {
            // A RemoteException is only logged; the result is not retried.
            replyMessenger.send(replyMessage);
        } catch (RemoteException e) {
            LOG.error("error sending message to client {}", e.getMessage());
        }
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
