/*
 * Shows short toasts from string resources, either plain or formatted with arguments, when a
 * context was given. Placement is set through chainable setters. An explicit gravity is used
 * together with the y offset. Otherwise a non-zero y offset alone places the toast at the bottom,
 * and with neither set the platform default applies.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A quick and dirty Toast utility. If no context is supplied, nothing is shown.
 */
public class Toaster {

    private static final Logger log = LoggerFactory.getLogger(Toaster.class);
    private static final String[] defaultTags = {"all"};
    private Context context;
    private int yOffset = 0;
    private Integer gravity = null;

    public Toaster(Context context) {
        this.context = context;
    }

    /**
     * Returns this so calls can chain, for example new
     * Toaster(ctx).setGravity(Gravity.TOP).setYOffset(100).
     */
    public Toaster setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public Toaster setYOffset(int offset) {
        this.yOffset = offset;
        return this;
    }

    public void noOp(String key, String value) {
        if (context == null) {
        }
    }

    public void showToast(int resourceId) {
        // With a null context nothing is logged or shown.
        if (this.context != null) {
            String message = context.getString(resourceId);
            log.debug("inform: {}", message);
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            if (gravity != null) {
                toast.setGravity(gravity, 0, yOffset);
            } else if (yOffset != 0) {
                toast.setGravity(Gravity.BOTTOM, 0, yOffset);
            }
            toast.show();
        }
    }

    public void showFormattedToast(int resourceId, Object... args) {
        if (this.context != null) {
            // args fill the resource's format placeholders, and each resulting message is also
            // logged at debug level.
            String message = context.getString(resourceId, args);
            log.debug("inform: {}", message);
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            if (gravity != null) {
                toast.setGravity(gravity, 0, yOffset);
            } else if (yOffset != 0) {
                toast.setGravity(Gravity.BOTTOM, 0, yOffset);
            }
            toast.show();
        }
    }

}
