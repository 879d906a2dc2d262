/*
 * Shows one view of an array at a time, switching either at once with showCurrentView or by fading
 * with crossfadeTo. currentIndex is the shared state: both methods read it. crossfadeTo updates it
 * as soon as the animations start, not when they end.
 */
package com.evvovio.piper.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Simple crossfader between a set of views, one shown at a time.
 */
public class ViewCrossfader {

    private Context context;
    private View[] views;
    private int currentIndex;

    public ViewCrossfader(Context context, View[] views) {
        this.context = context;
        this.views = views;
        this.currentIndex = 0;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void showCurrentView() {
        for (int i = 0; i < views.length; i++) {
            if (i == currentIndex) {
                views[i].setVisibility(View.VISIBLE);
            } else {
                views[i].setVisibility(View.GONE);
            }
            // Alpha is reset to 1 for every view, so one left faded out by an earlier crossfade
            // shows fully when made visible.
            views[i].setAlpha(1f);
        }
    }

    public void crossfadeTo(int index, boolean imageLoaded) {

        // index must lie within the views array; passing the current index does nothing.
        if (index != currentIndex) {
            final View next = views[index];
            final View current = views[currentIndex];

            final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // make the next view visible and fade it in
            next.setVisibility(View.VISIBLE);
            next.animate().setDuration(duration).alpha(1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                        next.setVisibility(View.VISIBLE);
                }
            });

            // fade out whatever was up previously.
            current.setVisibility(View.VISIBLE);
            current.animate().setDuration(duration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Setting GONE at the end removes the faded view from layout once it is
                    // transparent.
                    current.setVisibility(View.GONE);
                }
            });

            currentIndex = index;
        }
    }
}
