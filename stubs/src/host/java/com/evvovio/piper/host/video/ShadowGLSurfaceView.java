// Stand-in for the OpenGL surface and render thread of GLSurfaceView (EGL, native graphics that
// Robolectric does not run): a Robolectric shadow, registered in
// src/test/resources/robolectric.properties in place of Robolectric's own.
package com.evvovio.piper.host.video;

import android.opengl.GLSurfaceView;
import android.view.ViewTreeObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The renderer and the queued events run on the view's own GL thread. Once the view is attached,
 * laid out and resumed, its surface is there: the renderer hears onSurfaceCreated and
 * onSurfaceChanged with the view's size, again whenever the size changes or after a pause (the
 * surface is lost while paused). Nothing is drawn.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    @RealObject
    private GLSurfaceView view;

    private GLSurfaceView.Renderer renderer;
    private ExecutorService glThread;
    private boolean paused;
    private int surfaceWidth;
    private int surfaceHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateSurface();
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "GLThread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        if (!glThread.isShutdown()) {
            glThread.execute(event);
        }
    }

    @Implementation
    protected void onPause() {
        paused = true;
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        updateSurface();
    }

    /** Named apart from ShadowSurfaceView's onAttachedToWindow, which SurfaceView's own call reaches. */
    @Implementation(methodName = "onAttachedToWindow")
    protected void attachedToWindow() {
        // Unlike GLSurfaceView, which throws IllegalStateException when setRenderer is called a
        // second time, this stub accepts the call, takes the new renderer and starts another GL
        // thread.
        Shadow.directlyOn(view, GLSurfaceView.class, "onAttachedToWindow");
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        updateSurface();
    }

    @Implementation(methodName = "onDetachedFromWindow")
    protected void detachedFromWindow() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (glThread != null) {
            glThread.shutdown();
        }
        Shadow.directlyOn(view, GLSurfaceView.class, "onDetachedFromWindow");
    }

    private void updateSurface() {
        final int width = view.getWidth();
        final int height = view.getHeight();
        if (renderer == null || glThread.isShutdown() || paused || !view.isAttachedToWindow() || width == 0 || height == 0
                || (width == surfaceWidth && height == surfaceHeight)) {
            return;
        }
        final boolean created = surfaceWidth == 0;
        surfaceWidth = width;
        surfaceHeight = height;
        glThread.execute(new Runnable() {
            @Override
            public void run() {
                if (created) {
                    // The renderer gets null in place of the GL10 and EGLConfig that GLSurfaceView
                    // passes, and onDrawFrame is never called here, where GLSurfaceView calls it
                    // for each frame it renders.
                    renderer.onSurfaceCreated(null, null);
                }
                renderer.onSurfaceChanged(null, width, height);
            }
        });
    }
}
