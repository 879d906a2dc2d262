// The host's stand-ins taken together (the Piper cloud, the Pipers and their relay, the cloud's video recorder):
// reset() puts each back to its seed.
package com.evvovio.piper.host;

import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.host.video.CloudRecorder;

public final class PiperHost {

    private PiperHost() {
    }

    /** Starts the stand-ins if needed and puts each back to its seed; tests call it before each test. */
    public static void reset() {
        PiperCloud.reset();
        PiperDevices.reset();
        CloudRecorder.reset();
    }
}
