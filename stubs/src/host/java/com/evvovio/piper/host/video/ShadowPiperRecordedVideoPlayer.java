// Stand-in for the native part of the recorded-clip player (libpiperffmpegplayer, no .so here; a
// renderer is not rebuilt): a Robolectric shadow of PiperRecordedVideoPlayer's native methods,
// registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * createNative fills the context, frame buffer and callbacks handles the player hands to the camera
 * view and to the FFmpeg player; the FFmpeg player stand-in does the playing.
 */
@Implements(className = "com.evvovio.piper.video.PiperRecordedVideoPlayer")
public class ShadowPiperRecordedVideoPlayer {

    @RealObject
    private Object player;

    @Implementation
    protected int createNative() {
        ReflectionHelpers.setField(player, "nativeContextHandle", Natives.handle());
        ReflectionHelpers.setField(player, "nativeBufferHandle", Natives.handle());
        ReflectionHelpers.setField(player, "nativeCallbacksHandle", Natives.handle());
        return 0;
    }
}
