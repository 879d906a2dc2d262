/*
 * Process-wide singleton that sends thumbnail requests to ThumbnailService and delivers the
 * replies to listeners keyed by device id hash. Each request carries one static Messenger. That
 * Messenger's handler unpacks reply messages with what equal to 1 and calls the listener
 * registered for the hash. There is one listener per hash, and registering again replaces it.
 * Results for hashes with no listener are dropped with a debug log.
 */
package com.elnotra.piper.thumbnails;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailRegistry {

    /**
     * Must stay above the messenger line: static fields initialise in order, and the handler below
     * captures INSTANCE, which would still be null if the lines were swapped.
     */
    private static ThumbnailRegistry INSTANCE = new ThumbnailRegistry();
    /**
     * A Handler built without a Looper binds to the current thread's Looper, so this class must
     * first be loaded on a thread with a Looper. Replies and listener calls then run on that
     * thread.
     */
    private static Messenger messenger = new Messenger(new ReplyHandler(INSTANCE));

    public interface ThumbnailListener {
        void onThumbnailReady(String thumbnailPath, boolean isCached);
    }

    ////
    ////    Static code
    ////

    public static synchronized ThumbnailRegistry getInstance() {
        return INSTANCE;
    }

    ////
    ////    Private members
    ////

    private static Logger LOG = LoggerFactory.getLogger(ThumbnailRegistry.class);

    ////
    ////    Instance members
    ////

    private Map<String, ThumbnailListener> listeners = new HashMap<>();

    private ThumbnailRegistry() {
    }

    /**
     * A null or empty hash or a null listener is ignored silently, with no error.
     */
    public void register(String deviceIdHash, ThumbnailListener listener) {
        if (deviceIdHash == null || deviceIdHash.length() == 0 || listener == null) {
            return;
        }

        listeners.put(deviceIdHash, listener);
    }

    public void unregister(String deviceIdHash) {
        if (deviceIdHash == null || deviceIdHash.length() == 0) {
            return;
        }

        listeners.remove(deviceIdHash);
    }

    /**
     * Returns at once; the result arrives later through the messenger. noCache tells the service
     * to skip its recent-file shortcut.
     */
    public void requestThumbnail(final Context context,
                                 final String deviceIdHash,
                                 boolean noCache) {
        if (context == null) {
            throw new NullPointerException("getThumbnail called with null context");
        }

        LOG.debug("getThumbnail {}", deviceIdHash);

        ThumbnailService.start(context, deviceIdHash, noCache, messenger);
    }


    private void notifyListener(final String deviceIdHash,
                                final String thumbnailPath,
                                final boolean isCached) {
        // The listener is looked up when the reply arrives, so one unregistered in the meantime is
        // not called.
        final ThumbnailListener l = listeners.get(deviceIdHash);

        if (l != null) {
            l.onThumbnailReady(thumbnailPath, isCached);
        } else {
            LOG.debug("notifyThumbnailReady: no listener registered for {}", deviceIdHash);
        }
    }


    ////
    ////    Inner class
    ////

    private static class ReplyHandler extends Handler {

        final ThumbnailRegistry registry;

        private ReplyHandler(ThumbnailRegistry registry) {
            this.registry = registry;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Matches the what value that ThumbnailService.sendResult puts on every reply.
            if (msg.what == 1) {
                String deviceIdHash = msg.getData().getString(ThumbnailService.EXTRA_DEVICE_ID_HASH);
                String thumbnailPath = msg.getData().getString(ThumbnailService.EXTRA_THUMBNAIL_PATH);
                boolean isCached = msg.getData().getBoolean(ThumbnailService.EXTRA_IS_CACHED);

                registry.notifyListener(deviceIdHash, thumbnailPath, isCached);
            }
        }
    }
}
