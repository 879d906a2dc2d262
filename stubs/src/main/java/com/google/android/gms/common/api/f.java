// Stand-in for the Google Play services SDK, which no registry serves under these names.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play services API client: no Play services are reached; it keeps its context
 * for the APIs that answer from the platform.
 */
public class f {

    private final Context context;
    private final List<a> apis;
    private boolean connected;

    private f(Context context, List<a> apis) {
        this.context = context;
        this.apis = Collections.unmodifiableList(new ArrayList<>(apis));
    }

    /** Connects. */
    public synchronized void b() {
        connected = true;
    }

    /** Disconnects. */
    public synchronized void c() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public static class a_2 {

        private final Context context;
        private final List<a> apis = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(a api) {
            apis.add(api);
            return this;
        }

        public f b() {
            return new f(context, apis);
        }
    }
}
