/*
 * onSurfaceReady does not run on the UI thread, so any view work it triggers has to be posted
 * there.
 */
package com.evvovio.piper.video;

import android.view.MotionEvent;

/**
 * Events of the camera surface: a confirmed single tap, and the native camera being ready for the
 * surface's size (called on the GL thread).
 */
public interface CameraSurfaceListener {
    void onSurfaceTapped(MotionEvent event);

    void onSurfaceReady();
}
