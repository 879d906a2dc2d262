// Stand-in for the native video and audio decoders of the RTSP player (librtspvideoplayer, ffmpeg,
// ffmpeg-jni, no .so here; a renderer is not rebuilt): a Robolectric shadow of
// PiperRTSPVideoPlayer's native methods, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * createNative fills the context, callbacks and queue handles. The decoding loop blocks until its
 * stop call; it decodes nothing, but reports onFirstFrame(0) for the first frame the RTSP client
 * hands it (through the callbacks handle) after each play-state reset, that is for each stream
 * opened. The audio loop has no audio to write and blocks until its stop call.
 */
@Implements(className = "com.evvovio.piper.video.PiperRTSPVideoPlayer")
public class ShadowPiperRTSPVideoPlayer {
    private static final Map<Long, ShadowPiperRTSPVideoPlayer> DECODERS = new ConcurrentHashMap<>();

    @RealObject
    private Object player;

    private long callbacks;
    private boolean frameWaiting;
    private boolean frameShown;
    private boolean stopDecoding;
    private boolean stopAudio;

    @Implementation
    protected int createNative() {
        callbacks = Natives.handle();
        ReflectionHelpers.setField(player, "nativeContextHandle", Natives.handle());
        ReflectionHelpers.setField(player, "nativeCallbacksHandle", callbacks);
        ReflectionHelpers.setField(player, "nativeQueueHandle", Natives.handle());
        DECODERS.put(callbacks, this);
        return 0;
    }

    /** A frame of the stream reaches the decoder whose callbacks handle the RTSP client was given. */
    static void frame(long callbacksHandle) {
        ShadowPiperRTSPVideoPlayer decoder = DECODERS.get(callbacksHandle);
        if (decoder != null) {
            synchronized (decoder) {
                decoder.frameWaiting = !decoder.frameShown;
                decoder.notifyAll();
            }
        }
    }

    @Implementation
    protected synchronized int resetPlayStateNative(long context) {
        frameShown = false;
        return 0;
    }

    @Implementation
    protected int runDecodingLoopNative(long context) {
        while (true) {
            synchronized (this) {
                while (!stopDecoding && !frameWaiting) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }
                if (stopDecoding) {
                    stopDecoding = false;
                    return 0;
                }
                frameWaiting = false;
                frameShown = true;
            }
            ReflectionHelpers.callInstanceMethod(player, "onFirstFrame", ClassParameter.from(int.class, 0));
        }
    }

    @Implementation
    protected synchronized int stopDecodingLoopNative(long context) {
        stopDecoding = true;
        notifyAll();
        return 0;
    }

    @Implementation
    protected synchronized int runAudioLoopNative(long context) {
        while (!stopAudio) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        stopAudio = false;
        return 0;
    }

    @Implementation
    protected synchronized int stopAudioLoopNative(long context) {
        stopAudio = true;
        notifyAll();
        return 0;
    }

    @Implementation
    protected int releaseNative(long context) {
        DECODERS.remove(callbacks);
        return 0;
    }
}
