// Stand-in for the CircularReveal library, which no registry serves under these names.
package io.codetail.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

/**
 * Stand-in for the CircularReveal library's animator: wraps the platform's circular reveal
 * Animator.
 */
public class b_2 {

    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private final Animator animator;

    b_2(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }

    /** Sets the duration in milliseconds. */
    public void a(int duration) {
        animator.setDuration(duration);
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /** Starts. */
    public void a() {
        animator.start();
    }

    public boolean b() {
        return animator.isRunning();
    }

    /** A new animator running back from the end radius to the start radius. */
    public b_2 c() {
        b_2 reverse = new b_2(view, centerX, centerY, endRadius, startRadius);
        reverse.animator.setDuration(animator.getDuration());
        return reverse;
    }

    /** The listener is called when the animation ends. */
    public void a(final b_3 listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.a();
            }
        });
    }

    public static class b_3 {

        /** The animation ended. */
        public void a() {
        }
    }
}
