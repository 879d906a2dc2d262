// Stand-in for the Crashlytics SDK, which no registry reachable here serves.
package com.crashlytics.android;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Crashlytics kit: no crash reports are sent; log lines and exceptions go to
 * slf4j at the level the Android priority names.
 */
public class Crashlytics {

    private static final Logger LOG = LoggerFactory.getLogger(Crashlytics.class);

    public static void log(int priority, String tag, String message) {
        if (priority >= Log.ERROR) {
            LOG.error("{}: {}", tag, message);
        } else if (priority == Log.WARN) {
            LOG.warn("{}: {}", tag, message);
        } else if (priority == Log.INFO) {
            LOG.info("{}: {}", tag, message);
        } else if (priority == Log.DEBUG) {
            LOG.debug("{}: {}", tag, message);
        } else {
            LOG.trace("{}: {}", tag, message);
        }
    }

    public static void logException(Throwable exception) {
        // The real kit records the exception as a non-fatal report for upload, while this stub
        // only logs it.
        LOG.error("non-fatal exception", exception);
    }
}
