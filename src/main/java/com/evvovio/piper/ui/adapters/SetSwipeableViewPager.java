/*
 * ViewPager whose paging swipes can be switched off for every instance at once through a static
 * flag.
 */
package com.evvovio.piper.ui.adapters;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SetSwipeableViewPager extends ViewPager {
    /**
     * Static, so setSwipeable changes every SetSwipeableViewPager in the process, not a single
     * pager.
     */
    private static boolean swipeable = true;

    public SetSwipeableViewPager(Context context) {
        super(context);
    }

    public SetSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setSwipeable(boolean enableSwiping) {
        swipeable = enableSwiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        final int pointerCount = MotionEventCompat.getPointerCount(motionEvent);
        final int index = MotionEventCompat.findPointerIndex(motionEvent,
                MotionEventCompat.getPointerId(motionEvent,
                        MotionEventCompat.getActionIndex(motionEvent)));
        // With a valid pointer index, interception is left to ViewPager only while swiping is
        // allowed, and returning false lets children keep the touch; an out-of-range index returns
        // true and intercepts the event.
        if (index > -1 && index < pointerCount) {
            return ((swipeable) ? super.onInterceptTouchEvent(motionEvent) : false);
        }
        return true;
    }
}
