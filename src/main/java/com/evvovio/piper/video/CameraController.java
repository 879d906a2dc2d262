/*
 * Camera indexes run from 0 to getNumberOfCameras minus one; PiperVideoPlayer saves each index's
 * parameter array and restores only arrays of at least five values.
 */
package com.evvovio.piper.video;

/**
 * The camera view a player renders into: it takes the native frame queue or buffer handle and
 * keeps the view type and each virtual camera's position (x, y and z rotation, zoom, field of
 * view).
 */
public interface CameraController {
    void setNativeQueueHandle(long nativeQueueHandle);

    void setNativeBufferHandle(long nativeBufferHandle);

    int getViewType();

    void setViewType(int type);

    int getNumberOfCameras();

    float[] getCameraParameters(int cameraIndex);

    void setCameraParameters(int cameraIndex, float[] parameters);
}
