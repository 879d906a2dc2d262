// Stand-in for the native CPU feature check (libcpufeaturesdetector, no .so here): a Robolectric
// shadow of CpuFeatureDetector, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** NEON is there on an Arm machine (every 64-bit Arm has it), not on others. */
@Implements(className = "com.evvovio.piper.util.CpuFeatureDetector")
public class ShadowCpuFeatureDetector {

    @Implementation
    protected static boolean isNeon() {
        String arch = System.getProperty("os.arch", "");
        return arch.startsWith("aarch64") || arch.startsWith("arm");
    }
}
