/*
 * Drives native RTSP playback through two opaque handles: the context, set up by createNative, and
 * a callbacks handle supplied through setCallbacksHandle. prepare asks native code to create a
 * playback thread, then runs runPlaybackThreadNative on a background thread inside PlaybackTask.
 * The playing flag is set while that call runs, and shutdown acts only then. When the native call
 * returns, the task reports the status to the listener as a stop or an error. The listener must be
 * set before playback, because every callback path calls it without a null check.
 */
package com.evvovio.androidlive555library;

import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTSPClient {
    private static Logger log;
    private long nativeContextHandle;
    private long nativeCallbacksHandle;
    private String url;
    private boolean playing = false;
    private PlaybackTask mRunPlaybackTask;
    private RTSPClientListener mVideoPlayerListener;
    private RTSPClientConfig mConfig = new RTSPClientConfig();

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("rtspclient");

        // The class-level native setup runs once, after both libraries load and before any
        // instance exists.
        initClassNative();

        log = LoggerFactory.getLogger(RTSPClient.class);
    }

    public RTSPClient() {
        createNative();
        log.debug("created player context: {}", nativeContextHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            releaseNative(nativeContextHandle);
        } finally {
            super.finalize();
        }
    }

    public void setCallbacksHandle(long handle) {
       nativeCallbacksHandle = handle;
    }

    public RTSPClientListener getListener() {
        return mVideoPlayerListener;
    }

    public void setListener(RTSPClientListener listener) {
        this.mVideoPlayerListener = listener;
    }

    /**
     * A config equal to the current one is a no-op that returns true, so calling this twice never
     * starts a second playback task. The stored copy changes only after creation succeeds, so
     * retrying with the same config after a failure tries creation again.
     */
    public boolean prepare(RTSPClientConfig config) {
        // The initial mConfig is the default config: empty strings, ports 0 and TLS on. So passing
        // a fresh default config returns true without creating anything. A null config skips the
        // equals match and then throws when its fields are read.
        if (!mConfig.equals(config)) {
            int err = createPlaybackThreadNative(
                    nativeContextHandle, nativeCallbacksHandle,
                    config.device,
                    config.server,
                    config.port,
                    config.caCertPath,
            config.useTLS, config.liveHost, config.livePort);
            if (err != 0) {
                log.error("prepare: failed to create piperPlaybackThread");
                return false;
            } else {
                mConfig = new RTSPClientConfig(config);
                mRunPlaybackTask = new PlaybackTask();
                mRunPlaybackTask.execute();
            }
        }
        return true;
    }

    public boolean isReady() {
        return playing;
    }

    public void play(long playbackPosition) {
        playNative(nativeContextHandle, playbackPosition);
    }

    public void playLive(int port, String address) {
        // Updating the stored livePort means a later prepare with the old livePort no longer
        // matches, so creation runs again.
        mConfig.livePort = port;
        playLiveNative(nativeContextHandle, port, address);
    }


    public void shutdown() {
        if (playing) {
            shutdownNative(nativeContextHandle);
        }
    }

    /**
     * This and the next two methods only forward to the listener and throw NullPointerException if
     * none is set.
     */
    private void onFirstFrame() {
        mVideoPlayerListener.onRTSPClientPlay();
    }

    private void onError(int error) {
        mVideoPlayerListener.onRTSPClientError(error);
    }

    private void onGap(long gapInMicroSec) {
        mVideoPlayerListener.onRTSPClientGap(gapInMicroSec);
    }

    private native static int initClassNative();

    private native int createNative();

    private native int releaseNative(long nativeContextHandle);

    private native int runPlaybackThreadNative(long nativeContextHandle);

    private native int createPlaybackThreadNative(
            long nativeContextHandle,
            long nativeCallbacksHandle,
            String device,
            String server,
            int port,
            String caCertPath,
            boolean useTLS, String liveHost, int livePort);

    private native void playNative(long nativeContextHandle, long playbackPosition);

    private native void playLiveNative(long nativeContextHandle, int port, String address);

    private native int shutdownNative(long nativeContextHandle);

    private class PlaybackTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return runPlayback(voids);
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            handlePlaybackResult(statusCode);
        }

        protected Integer runPlayback(Void... voids) {
            // playing is true only for the duration of the native run, which is what isReady
            // reports.
            playing = true;
            int statusCode =  runPlaybackThreadNative(nativeContextHandle);

            playing = false;

            return statusCode;
        }



        protected void handlePlaybackResult(Integer statusCode) {
            super.onPostExecute(statusCode);

            // The boxed status is unboxed here. A status of 0 is reported as a stop, and any other
            // value is passed on as the error code, for example -1 gives onRTSPClientError(-1).
            if (statusCode != 0) {
                mVideoPlayerListener.onRTSPClientError(statusCode);
            } else {
                mVideoPlayerListener.onRTSPClientStop();
            }
        }

    }
}
