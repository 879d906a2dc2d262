package com.evvovio.piper.service.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

/**
 * Connects on construction, scans one file, then disconnects and posts message 15, with the file's
 * content uri, to the given handler.
 */
public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

    private File file;
    private MediaScannerConnection connection;
    private final Handler handler;

    public MediaScanNotifier(Context context, File file, Handler handler) {
        super();

        this.file = file;
        this.handler = handler;

        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String s, Uri uri) {
        // Disconnects before notifying so the connection is released even if the handler acts at
        // once.
        connection.disconnect();
        sendCompletionMessage(uri);
    }

    private void sendCompletionMessage(Uri uri) {
        // message code 15 tells the handler that the scan has completed; its object is the file's
        // content uri (null if the scan failed)
        handler.obtainMessage(15, uri).sendToTarget();
    }

}
