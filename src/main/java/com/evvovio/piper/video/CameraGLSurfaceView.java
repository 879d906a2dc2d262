/*
 * A GL surface view that turns touch gestures into camera moves and forwards camera control calls
 * to the shared CameraInterfaceNative instance. Drags and pinches become relative deltas that
 * queueEvent runs on the GL thread, and single taps go to the registered CameraSurfaceListener.
 * The inner FrameRenderer initializes the native camera on each landscape surface change and draws
 * each frame once it is initialized. onSurfaceChanged calls the listener directly, so
 * setSurfaceListener has to be called before the surface first reaches a landscape size.
 */
package com.evvovio.piper.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraGLSurfaceView extends GLSurfaceView implements CameraController {

    private static Logger log = LoggerFactory.getLogger(
            CameraGLSurfaceView.class);

    /**
     * Stays null in edit mode, because the constructor then skips getInstance.
     */
    private CameraInterfaceNative cameraInterface;
    private CameraSurfaceListener surfaceListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;

    /**
     * Pixels per gesture unit: the screen width divided by 180, so a drag across the full width
     * gives 180 units. On a 1080 px wide screen this is 6, and a 60 px drag becomes 10.
     */
    private float pixelScale;



    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                // These values are kept between callbacks, but each scroll overwrites them before
                // use.
                float touchX, touchY;
                float dx, dy;

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    touchX = e2.getX();
                    touchY = e2.getY();

                    // distanceX and distanceY run from the current point back toward the previous
                    // one. The vertical distance becomes the first (x) delta and the negated
                    // horizontal distance becomes the third (z) delta, with y and zoom left at 0.
                    // Example: with pixelScale 6 and distanceX 30, dx is -5.
                    dy = distanceY / pixelScale;
                    dx = -distanceX / pixelScale;
                    queueRelativePosition(dy, 0, dx, 0, (int) touchX, (int) touchY);

                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // With no listener set, the tap is consumed and dropped.
                    if (surfaceListener != null) {
                        surfaceListener.onSurfaceTapped(e);
                    }
                    return true;
                }
            };

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Maps the pinch factor onto a signed zoom step: a factor of 1.1 gives 1.0, 0.9 gives
            // -1.0, and 1.0 (no change) gives 0.
            float dzoom = (detector.getScaleFactor() - 1.0f) * 10.0f;
            queueRelativePosition(0, 0, 0, dzoom,
                    (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, where getInstance would trigger the static load of the
        // native library.
        if (!this.isInEditMode()) {
            this.cameraInterface = CameraInterfaceNative.getInstance();
        }
        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer());

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        pixelScale = dm.widthPixels / 180.0f;
    }

    public void setSurfaceListener(CameraSurfaceListener listener) {
        this.surfaceListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors are called before either result is checked, so each sees every event even
        // when the other one handles it.
        boolean scaleHandled = scaleDetector.onTouchEvent(event);
        boolean scrollHandled = gestureDetector.onTouchEvent(event);

        if (!scaleHandled && !scrollHandled) {
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * Runs the native update on the GL thread via queueEvent. If the camera is not initialized by
     * then, CameraInterfaceNative logs an error and drops the move.
     */
    private void queueRelativePosition(
            final float xDelta,
            final float yDelta,
            final float zDelta,
            final float zoomDelta,
            final int touchX,
            final int touchY) {

        queueEvent(new Runnable() {
            @Override
            public void run() {
                cameraInterface.setRelativePosition(xDelta, yDelta, zDelta, zoomDelta,
                        touchX, touchY);
            }
        });
    }

    public void setLensType(String lensType) {
        this.cameraInterface.setLensType(lensType);
    }

    public void destroyCamera() {
        this.cameraInterface.destroy();
    }

    @Override
    public void setViewType(int type) {
        this.cameraInterface.setViewType(type);
    }

    private class FrameRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Portrait sizes are ignored, so the camera only initializes when width is at least
            // height; a square surface counts as landscape.
            if (height > width) {
                log.debug("ignored onSurfaceChanged event");

            } else {
                // initialize does nothing while initialized, so the old instance must be destroyed
                // for the new width and height to take effect.
                if (cameraInterface.isInitialized()) {
                    cameraInterface.destroy();
                }
                cameraInterface.initialize(width, height);
                surfaceListener.onSurfaceReady();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Draws nothing until the first landscape onSurfaceChanged has initialized the camera.
            if (cameraInterface.isInitialized()) {
                cameraInterface.draw();
            }
        }
    }

    @Override
    public void setNativeQueueHandle(long nativeQueueHandle) {
        this.cameraInterface.setQueueHandleNative(nativeQueueHandle);
    }

    @Override
    public void setNativeBufferHandle(long nativeBufferHandle) {
        this.cameraInterface.setBufferHandleNative(nativeBufferHandle);
    }

    @Override
    public int getViewType() {
        return this.cameraInterface.getViewType();
    }

    @Override
    public int getNumberOfCameras() {
        return this.cameraInterface.getNumberOfCameras();
    }

    @Override
    public float[] getCameraParameters(int cameraIndex) {
        // The order is x, y and z rotation, then zoom level, then field of view;
        // setCameraParameters reads the array in the same order. Before initialization every entry
        // is -1.
        float[] params = new float[5];
        params[0] = this.cameraInterface.getXRotationForCamera(cameraIndex);
        params[1] = this.cameraInterface.getYRotationForCamera(cameraIndex);
        params[2] = this.cameraInterface.getZRotationForCamera(cameraIndex);
        params[3] = this.cameraInterface.getZoomLevelForCamera(cameraIndex);
        params[4] = this.cameraInterface.getFieldOfViewForCamera(cameraIndex);

        return params;
    }

    @Override
    public void setCameraParameters(int cameraIndex, float[] parameters) {
        // parameters must hold at least five values, or indexing throws
        // ArrayIndexOutOfBoundsException.
        this.cameraInterface.setPositionForCamera(
                parameters[0],
                parameters[1],
                parameters[2],
                parameters[3],
                parameters[4],
                cameraIndex);
    }
}
