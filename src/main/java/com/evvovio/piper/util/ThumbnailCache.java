/*
 * Holds the thumbnail size and two weak-keyed maps for bitmaps and sizes, and can remove saved
 * thumbnails. clearThumbnails deletes every file in the app's files directory whose name starts
 * with "thumb-" on a new thread, then empties sizeCache.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evvovio.piper.data.SystemStatusManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailCache {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailCache.class);

    private Context context;
    private SystemStatusManager dataStore;
    private final Map<String, Bitmap> bitmapCache;
    private final Map<String, Integer> sizeCache;
    private int thumbnailWidth;
    private int thumbnailHeight;

    public ThumbnailCache(Context context, SystemStatusManager dataStore) {
        this.context = context;
        this.dataStore = dataStore;

        // A WeakHashMap drops an entry once its key is no longer strongly reachable elsewhere.
        this.bitmapCache = new WeakHashMap<>();
        this.sizeCache = new WeakHashMap<>();

        this.thumbnailWidth = 640;
        this.thumbnailHeight = 536;
    }

    public void clearThumbnails() {
        // A new thread is started on each call and not waited on, so the method returns before any
        // file is removed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] fileNames = context.getFilesDir().list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.startsWith("thumb-");
                    }
                });
                for (String fileName : fileNames) {
                    File file = new File(context.getFilesDir(), fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                // This runs on the background thread after the deletions; bitmapCache is left as
                // it is.
                sizeCache.clear();
            }
        }).start();
    }
}
