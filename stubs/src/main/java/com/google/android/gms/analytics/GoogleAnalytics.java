// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: hands out trackers that record nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given configuration resource. */
    public Tracker newTracker(int configResId) {
        // Ignores configResId, which the real one loads settings from.
        return new Tracker();
    }
}
