// Stand-in for the Google Play services SDK, which no registry serves under these names.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: hands out trackers that record nothing.
 */
public class d {

    private static d instance;

    public static synchronized d a(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    /** A tracker for the given configuration resource. */
    public h a(int configResId) {
        return new h();
    }
}
