/*
 * Compares the calling thread's looper with the main looper and throws on a mismatch; a plain
 * thread without a looper gets null from myLooper, so it fails as well.
 */
package com.elnotra.piper.util;

import android.os.Looper;

/**
 * Guards code that must run on the main thread.
 */
public class ThreadChecker {

    /**
     * @throws IllegalStateException when called from any other thread than the main one
     */
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called on the main thread, not on " + Thread.currentThread().getName());
        }
    }
}
