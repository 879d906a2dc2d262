// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play services API client: no Play services are reached; it keeps its context
 * for the APIs that answer from the platform.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = Collections.unmodifiableList(new ArrayList<>(apis));
    }

    /** Connects. */
    public synchronized void connect() {
        // Connected at once, while the real client connects asynchronously and reports through its
        // connection callbacks.
        connected = true;
    }

    /** Disconnects. */
    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
