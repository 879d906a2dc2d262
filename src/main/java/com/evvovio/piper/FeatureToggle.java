/*
 * Holds one static flag for the whole process; it is written only through setEnabled and is false
 * until set.
 */
package com.evvovio.piper;

/**
 * Process-wide switch for features still being rolled out; the app turns it off at start.
 */
public class FeatureToggle {

    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        FeatureToggle.enabled = enabled;
    }
}
