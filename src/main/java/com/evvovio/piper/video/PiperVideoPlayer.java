/*
 * Subclasses implement start, stop and getTimestamp, override the empty playback methods they
 * support, and report events through the protected notify methods. Those methods forward to the
 * listener only when one is set. Saving the view layout takes two steps. restoreViewState reads
 * from a PreferenceStore and keeps it, and saveViewState later writes into that same store. The
 * keys include the device id hash, so each device keeps its own layout.
 */
package com.evvovio.piper.video;

import com.evvovio.piper.util.PreferenceStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base of the video players. It keeps the camera view the frames go to, the device being
 * shown and the source URL, hands player events to a VideoPlayerListener, and saves and restores
 * the camera view's layout (view type and each camera's position) per device. Times are in
 * milliseconds. Build players on the UI thread.
 */
public abstract class PiperVideoPlayer {

    private static final Logger log = LoggerFactory.getLogger(PiperVideoPlayer.class);

    private static final String VIEW_TYPE_KEY = "video_view_type_";
    private static final String CAMERA_PARAMETERS_KEY = "video_camera_parameters_";
    /**
     * A saved camera array with fewer values than this is ignored when restoring.
     */
    private static final int CAMERA_PARAMETER_COUNT = 5;

    public enum VideoState {
        Playing,
        Paused,
        Stopped,
        Finished
    }

    /**
     * Receives still images of the stream, on a native thread.
     */
    public interface NewImageListener {
        void onNewImage(String deviceIdHash, byte[] imageData, int width, int height);
    }

    /**
     * Protected so subclasses can open the source from it; it stays null until setUrl is called.
     */
    protected String mUrl;

    private final CameraController cameraController;
    private final String deviceIdHash;
    private VideoPlayerListener videoPlayerListener;
    private PreferenceStore viewStateStore;

    public PiperVideoPlayer(CameraController cameraController, String deviceIdHash) {
        this.cameraController = cameraController;
        this.deviceIdHash = deviceIdHash;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public abstract void start();

    public abstract void stop();

    public abstract int getTimestamp();

    /**
     * The playback controls do nothing by default, so a player that cannot pause, seek or mute
     * ignores the call.
     */
    public void play() {
    }

    public void pause() {
    }

    public void seek(long millis) {
    }

    public void mute() {
    }

    public void unmute() {
    }

    /**
     * Frees what a player holds natively; called once it has stopped.
     */
    protected void release() {
    }

    public void setTargetTime(int target) {
    }

    public void setStillImageHandler(NewImageListener listener) {
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        this.videoPlayerListener = listener;
    }

    /**
     * Applies the view type and camera positions saved for this device, and remembers the store
     * for saveViewState.
     */
    public void restoreViewState(CameraController controller, PreferenceStore store) {
        viewStateStore = store;
        // A stored type of 0 or below, including the default for a device never saved, counts as
        // nothing saved, so the controller keeps its current type.
        int viewType = store.getInt(VIEW_TYPE_KEY + deviceIdHash, 0);
        if (viewType > 0) {
            controller.setViewType(viewType);
        }
        // The camera count comes from the controller passed in, not from the one the player was
        // built with, and each index is read under its own key.
        for (int i = 0; i < controller.getNumberOfCameras(); i++) {
            float[] parameters = store.getFloatArray(getCameraParametersKey(i));
            // A missing or short array is skipped, and that camera keeps its current position.
            if (parameters != null && parameters.length >= CAMERA_PARAMETER_COUNT) {
                controller.setCameraParameters(i, parameters);
            }
        }
    }

    /**
     * Saves the camera view's current layout into the store restoreViewState was given; nothing is
     * saved before that, or while the view has no camera.
     */
    public void saveViewState() {
        int viewType = cameraController.getViewType();
        // Without a store from restoreViewState there is nowhere to write, and a view type of 0 or
        // below is a value restoreViewState would ignore anyway.
        if (viewStateStore == null || viewType <= 0) {
            return;
        }
        viewStateStore.putInt(VIEW_TYPE_KEY + deviceIdHash, viewType);
        for (int i = 0; i < cameraController.getNumberOfCameras(); i++) {
            viewStateStore.putFloatArray(getCameraParametersKey(i), cameraController.getCameraParameters(i));
        }
        viewStateStore.commit();
    }

    private String getCameraParametersKey(int cameraIndex) {
        // For device hash "abc" and camera 2 this gives "video_camera_parameters_abc_2".
        return CAMERA_PARAMETERS_KEY + deviceIdHash + "_" + cameraIndex;
    }

    protected void notifyVideoSourceLoaded(int errorCode) {
        if (videoPlayerListener != null) {
            videoPlayerListener.onVideoSourceLoaded(errorCode);
        }
    }

    protected void notifyVideoResume() {
        if (videoPlayerListener != null) {
            videoPlayerListener.onPlaying();
        }
    }

    protected void notifyVideoPause() {
        if (videoPlayerListener != null) {
            videoPlayerListener.onPaused();
        }
    }

    protected void notifyVideoStop() {
        if (videoPlayerListener != null) {
            videoPlayerListener.onStopped();
        }
    }

    /**
     * The playing flag is the opposite of finished, and onCompleted comes right after that last
     * progress call, so the listener sees the final position before completion.
     */
    protected void notifyVideoUpdateTime(long position, long duration, boolean finished) {
        if (videoPlayerListener != null) {
            videoPlayerListener.onProgress(position, duration, !finished);
            if (finished) {
                videoPlayerListener.onCompleted();
            }
        }
    }

    /**
     * The listener hears the new position through the time update that follows a seek.
     */
    protected void notifyVideoSeeked() {
        log.debug("seek done");
    }
}
