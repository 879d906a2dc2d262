/*
 * Loads the cpufeaturesdetector native library on first use of the class.
 */
package com.evvovio.piper.util;

public class CpuFeatureDetector {
    static{
        System.loadLibrary("cpufeaturesdetector");
    }
    public static native boolean isNeon();
}
