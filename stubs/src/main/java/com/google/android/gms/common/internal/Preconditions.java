// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.common.internal;

import android.os.Looper;

/**
 * Stand-in for the Play services preconditions.
 */
public final class Preconditions {

    /** Fails on the main thread. */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }

    /** Fails on null. */
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
