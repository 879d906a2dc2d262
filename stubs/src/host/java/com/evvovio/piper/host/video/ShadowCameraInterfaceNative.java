// Stand-in for the native OpenGL camera view (libgl-camera: the fisheye dewarp and single/quad
// views, no .so here; a renderer is not rebuilt): a Robolectric shadow of CameraInterfaceNative's
// native methods, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Draws nothing, but keeps what the view shows: the view type (3 is the quad view of four
 * virtual cameras, any other one camera) and each camera's position (x, y and z rotation, zoom
 * level, field of view). A drag or pinch moves the camera under the touch.
 */
@Implements(className = "com.evvovio.piper.video.CameraInterfaceNative")
public class ShadowCameraInterfaceNative {
    private static final int QUAD_VIEW = 3;
    private static final float FIELD_OF_VIEW = 90f;

    private int viewType;
    private float width;
    private float height;
    private final float[][] cameras = new float[4][];

    @Implementation
    protected synchronized void createNative(int viewType, float width, float height, String lensType) {
        this.viewType = viewType;
        this.width = width;
        this.height = height;
        for (int i = 0; i < cameras.length; i++) {
            cameras[i] = new float[] {0f, 0f, 0f, 1f, FIELD_OF_VIEW};
        }
    }

    @Implementation
    protected synchronized void setViewTypeNative(int type) {
        viewType = type;
    }

    @Implementation
    protected synchronized int getViewTypeNative() {
        return viewType;
    }

    @Implementation
    protected synchronized int getNumberOfCamerasNative() {
        return viewType == QUAD_VIEW ? 4 : 1;
    }

    /** Moves the camera under the touch by these rotations and this change of zoom. */
    @Implementation
    protected synchronized void setRelativePositionNative(float x, float y, float z, float zoom, int touchX, int touchY) {
        int index = viewType != QUAD_VIEW ? 0 : (touchX < width / 2 ? 0 : 1) + (touchY < height / 2 ? 0 : 2);
        float[] camera = cameras[index];
        camera[0] += x;
        camera[1] += y;
        camera[2] += z;
        camera[3] += zoom;
    }

    @Implementation
    protected synchronized void setPositionForCameraNative(float x, float y, float z, float zoomLevel, float fov, int index) {
        cameras[index] = new float[] {x, y, z, zoomLevel, fov};
    }

    @Implementation
    protected synchronized float getXRotationForCameraNative(int index) {
        return cameras[index][0];
    }

    @Implementation
    protected synchronized float getYRotationForCameraNative(int index) {
        return cameras[index][1];
    }

    @Implementation
    protected synchronized float getZRotationForCameraNative(int index) {
        return cameras[index][2];
    }

    @Implementation
    protected synchronized float getZoomLevelForCameraNative(int index) {
        return cameras[index][3];
    }

    @Implementation
    protected synchronized float getFieldOfViewForCameraNative(int index) {
        return cameras[index][4];
    }
}
