/*
 * Fetches a URL with a blocking OkHttp call and streams the response body into a private file in
 * the app's files directory. On success it returns that file's absolute path. It returns null for
 * a null URL, a non-success HTTP status or an I/O error. Once a response exists, the file sink and
 * the response body are closed in a finally block on every path.
 */
package com.elnotra.piper.thumbnails;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailDownloader {
    private static final Logger LOG = LoggerFactory.getLogger(ThumbnailDownloader.class);
    private OkHttpClient client;
    private Context context;

    public ThumbnailDownloader(OkHttpClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    /**
     * Runs synchronously on the calling thread, so callers must already be off the main thread.
     */
    public String download(HttpUrl url, String fileName) {
        Response response = null;
        BufferedSink sink = null;
        String path = null;

        if (url != null) {
            Request request = new Request.Builder()
                    .url(url).build();

            try {
                LOG.debug("sending request {}", request);

                response = client.newCall(request).execute();

                // A non-2xx status returns null, and the finally block still closes the response
                // body.
                if (!response.isSuccessful()) {
                    LOG.error("response not successful. {}", response);
                    return path;
                }

                // MODE_PRIVATE replaces any existing file with the same name, so a new download
                // overwrites the previous thumbnail.
                BufferedSink b = Okio.buffer(
                        Okio.sink(
                                context.openFileOutput(fileName, Context.MODE_PRIVATE)));

                sink = b;

                sink.writeAll(response.body().source());

                // The path is only set after writeAll finishes, so an exception during the copy
                // leaves it null.
                path = context.getFileStreamPath(fileName).getAbsolutePath();

            } catch (IOException e) {
                LOG.error("{} : {}", e.getClass(), e.getMessage());
            } finally {
                try {
                    // Closing the buffered sink also flushes any bytes still held in its buffer to
                    // the file.
                    if (sink != null) { sink.close(); }
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                } catch (IOException e) {
                    LOG.error("sink.close threw IOException");
                }
            }
        } else {
            LOG.error("url is null. not downloading {}.");
        }

        return path;
    }
}
