// Stand-in for the CircularReveal library, which no registry reachable here serves.
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Interpolator;

/**
 * Stand-in for the CircularReveal library's animator: wraps the platform's circular reveal
 * Animator.
 */
public class SupportAnimator {

    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private final Animator animator;

    SupportAnimator(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        // The platform reveal needs Android 5.0 (API 21) or later, whereas the library falls back
        // to its own reveal on older devices.
        this.animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }

    /** Sets the duration in milliseconds. */
    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void start() {
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    /** A new animator running back from the end radius to the start radius. */
    public SupportAnimator reverse() {
        SupportAnimator reverse = new SupportAnimator(view, centerX, centerY, endRadius, startRadius);
        reverse.animator.setDuration(animator.getDuration());
        return reverse;
    }

    /** The listener is called when the animation ends. */
    public void addListener(final SimpleAnimatorListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    public static class SimpleAnimatorListener {

        public void onAnimationEnd() {
        }
    }
}
