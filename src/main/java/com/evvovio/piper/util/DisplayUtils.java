/*
 * Reads the display's real size through the WindowManager, and the status and navigation bar
 * heights from the platform's own dimension resources.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen and system bar sizes, in pixels, for layouts that draw behind the system bars.
 */
public class DisplayUtils {

    /**
     * Full height of the display, system bars included.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics, unlike getMetrics, counts the area the system bars cover.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Resources resources) {
        return getSystemDimension(resources, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context.getResources(), "navigation_bar_height");
    }

    /**
     * A platform dimension by name, or 0 when the platform does not define it.
     */
    private static int getSystemDimension(Resources resources, String name) {
        // Looking in the "android" package finds the platform's dimension rather than one of the
        // app's resources; getIdentifier gives 0 for a name the platform does not have.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
