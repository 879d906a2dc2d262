/*
 * A single shared Java wrapper around the native camera renderer in the gl-camera library. An
 * initialized flag gates most native calls, so those run only between initialize and destroy.
 * Before that, methods log an error, and getters return -1 (0 for the camera count). Lens type and
 * view type are kept in Java, so they can be set before initialize and passed to createNative. The
 * two handle setters call native code directly, whatever the flag says.
 */
package com.evvovio.piper.video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraInterfaceNative {
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static CameraInterfaceNative instance = new CameraInterfaceNative();

    private static Logger log = LoggerFactory.getLogger(CameraInterfaceNative.class);

    private boolean initialized = false;
    /**
     * Passed to createNative as is if setLensType was never called.
     */
    private String lensType = "";
    /**
     * The view type used at creation unless setViewType changes it first.
     */
    private int viewType = 1;

    private CameraInterfaceNative() {}

    public static CameraInterfaceNative getInstance() {
        return CameraInterfaceNative.instance;
    }

    /**
     * Logs the request even when it then does nothing: if already initialized, the new size is
     * ignored until destroy is called. Width and height are widened to float for the native call.
     */
    public void initialize(int width, int height) {
        log.info("calling createNative({}, {}, {}, {})",
                this.viewType, width, height, this.lensType);
        if (!initialized) {
            createNative(this.viewType, width, height, this.lensType);
            initialized = true;
        }
    }

    public void setLensType(String lensType) {
        log.info("setting lensType to {}", lensType);
        // Only read by createNative, so a change shows only after the next destroy and initialize.
        this.lensType = lensType;
    }

    public void destroy() {
        if (initialized) {
            destroyNative();
        }
        // The flag is cleared in both cases, so calling destroy twice reaches destroyNative only
        // once.
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void draw() {
        if (!initialized) {
            log.error("draw called before init!");
        } else {
            drawNative();
        }
    }

    /**
     * Always stored so the next createNative uses it; the live native view is only updated while
     * initialized.
     */
    public void setViewType(int type) {
        this.viewType = type;
        if (initialized) {
            setViewTypeNative(type);
        }
    }

    public void setRelativePosition(
            float x, float y, float z, float fov, int touchX, int touchY) {

        if (!initialized) {
            log.error("setRelativePosition called before init!");
        } else {
            setRelativePositionNative(x, y, z, fov, touchX, touchY);
        }
    }

    public void setPositionForCamera(
            float x, float y, float z, float zoomLevel, float fov, int cameraIndex) {

        if (!initialized) {
            log.error("setPositionForCamera called before init!");
        } else {
            setPositionForCameraNative(x, y, z, zoomLevel, fov, cameraIndex);
        }
    }

    public int getViewType() {
        if (!initialized) {
            log.error("getViewType called before init!");
            // Before initialization this returns -1 rather than the stored viewType, so it differs
            // from the default of 1.
            return -1;
        } else {
            return getViewTypeNative();
        }
    }

    public float getFieldOfViewForCamera(int index) {
        if (!initialized) {
            log.error("getFieldOfViewForCamera called before init!");
            return -1f;
        } else {
            return getFieldOfViewForCameraNative(index);
        }
    }

    public float getXRotationForCamera(int index) {
        if (!initialized) {
            log.error("getXRotationForCamera called before init!");
            return -1f;
        } else {
            return getXRotationForCameraNative(index);
        }
    }

    public float getYRotationForCamera(int index) {
        if (!initialized) {
            log.error("getYRotationForCamera called before init!");
            return -1f;
        } else {
            return getYRotationForCameraNative(index);
        }
    }
    public float getZRotationForCamera(int index) {
        if (!initialized) {
            log.error("getZRotationForCamera called before init!");
            return -1f;
        } else {
            return getZRotationForCameraNative(index);
        }
    }
    public float getZoomLevelForCamera(int index) {
        if (!initialized) {
            log.error("getZoomLevelForCamera called before init!");
            return -1f;
        } else {
            return getZoomLevelForCameraNative(index);
        }
    }
    public int getNumberOfCameras() {
        if (!initialized) {
            log.error("getNumberOfCameras called before init!");
            // Returns 0 before initialization, so callers looping over camera indices do nothing.
            return 0;
        } else {
            return getNumberOfCamerasNative();
        }
    }

    static {
        // Runs on first use of the class, for example the first getInstance call, before any
        // native method can be called.
        System.loadLibrary("gl-camera");
    }

    private native void createNative(int viewType, float width, float height, String lensType);
    private native void drawNative();
    private native void destroyNative();
    private native void setViewTypeNative(int type);
    private native void setRelativePositionNative(
            float x, float y, float z, float fov, int touchX, int touchY);
    private native void setPositionForCameraNative(
            float x, float y, float z, float zoomLevel, float fov, int cameraIndex);
    public native int setBufferHandleNative(long nativeBufferHandle);
    public native int setQueueHandleNative(long nativeQueueHandle);
    private native int getViewTypeNative();
    private native float getFieldOfViewForCameraNative(int index);
    private native float getXRotationForCameraNative(int index);
    private native float getYRotationForCameraNative(int index);
    private native float getZRotationForCameraNative(int index);
    private native float getZoomLevelForCameraNative(int index);
    private native int getNumberOfCamerasNative();
}
