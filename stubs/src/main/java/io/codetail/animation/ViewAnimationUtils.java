// Stand-in for the CircularReveal library, which no registry reachable here serves.
package io.codetail.animation;

import android.view.View;

/**
 * Stand-in for the CircularReveal library's entry point: hands on to the platform's circular
 * reveal.
 */
public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
