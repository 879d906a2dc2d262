/*
 * Plays recorded video through FFmpegPlayer. It passes a native buffer handle to the
 * CameraController and a native callbacks handle to the player, and turns FFmpeg listener
 * callbacks into PiperVideoPlayer notifications. The constructor calls createNative before reading
 * those handle fields. Playback controls are passed straight to the player. start opens the source
 * with fixed options, and the stop callback notifies and then releases the native context.
 */
package com.evvovio.piper.video;

import com.appunite.ffmpeg.FFmpegDisplay;
import com.appunite.ffmpeg.FFmpegError;
import com.appunite.ffmpeg.FFmpegListener;
import com.appunite.ffmpeg.FFmpegPlayer;
import com.appunite.ffmpeg.FFmpegStreamInfo;
import com.appunite.ffmpeg.NotPlayingException;

import java.util.HashMap;

public class PiperRecordedVideoPlayer extends PiperVideoPlayer implements FFmpegListener {

    private FFmpegPlayer mPlayer;
    private final CameraController mCameraController;

    private long nativeContextHandle;
    private long nativeBufferHandle;
    private long nativeCallbacksHandle;

    static {
        System.loadLibrary("piperffmpegplayer");
        // The library must be loaded before this first native call.
        initClassNative();
    }

    public PiperRecordedVideoPlayer(CameraController cameraController, String url) {
        super(cameraController, url);
        mCameraController = cameraController;
        // Called before the handle fields are read below.
        this.createNative();

        // The display passed to the player does nothing, so output is not drawn through it.
        mPlayer = new FFmpegPlayer(dummyDisplay);
        mPlayer.setMpegListener(this);

        cameraController.setNativeBufferHandle(this.nativeBufferHandle);
        this.mPlayer.setCallbacksHandleNative(this.nativeCallbacksHandle);
    }

    @Override
    public void stop() {
        this.mPlayer.stop();
    }

    @Override
    public void start() {
        HashMap<String, String> options = new HashMap<String, String>();
        // Options passed to the player with the source; RTSP is forced over TCP.
        options.put("rtsp_transport", "tcp");
        options.put("channels", "1");
        options.put("seekable", "0");

        this.mPlayer.setDataSource(
                mUrl, options, -1, -1, -2);
    }

    @Override
    public void play() {
        mPlayer.resume();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void seek(long millis) {
        mPlayer.seek(millis);
    }

    @Override
    public void mute() {
        mPlayer.mute();
    }

    @Override
    public void unmute() {
        mPlayer.unmute();
    }

    @Override
    public void release() {
        // Both handles are cleared before releaseNative, so the camera view and player no longer
        // hold them when the native context is freed.
        mCameraController.setNativeBufferHandle(0);
        this.mPlayer.setCallbacksHandleNative(0);
        this.releaseNative(this.nativeContextHandle);
        this.nativeContextHandle = 0;
        this.nativeBufferHandle = 0;
        this.nativeCallbacksHandle = 0;
    }

    @Override
    public void onFFDataSourceLoaded(FFmpegError fFmpegError, FFmpegStreamInfo[] fFmpegStreamInfos) {
        // A null error is reported as code 0.
        this.notifyVideoSourceLoaded(fFmpegError == null ? 0 : fFmpegError.errorCode);
    }

    @Override
    public void onFFResume(NotPlayingException e) {
        this.notifyVideoResume();
    }

    @Override
    public void onFFPause(NotPlayingException e) {
        this.notifyVideoPause();
    }

    @Override
    public void onFFStop() {
        this.notifyVideoStop();
        // Called after the stop notification, so listeners are told of the stop before the native
        // context is freed.
        this.release();
    }

    @Override
    public void onFFUpdateTime(long millis, long duration, boolean isInt) {
        this.notifyVideoUpdateTime(millis, duration, isInt);
    }

    @Override
    public void onFFSeeked(NotPlayingException e) {
        this.notifyVideoSeeked();
    }

    @Override
    public int getTimestamp() {
        // Always 0; recorded playback reports time through onFFUpdateTime instead.
        return 0;
    }

    private FFmpegDisplay dummyDisplay = new FFmpegDisplay() {
        @Override
        public void setMpegPlayer(FFmpegPlayer fFmpegPlayer) {
        }
    };

    private native int createNative();
    private static native int initClassNative();
    private native int releaseNative(long contextHandle);
}
