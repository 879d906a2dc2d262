/*
 * Checks the dashboard's panic slider. A full slide to the left sounds the siren at the Piper and
 * on the dashboard, and a later press stops it. A cancelled half slide leaves panic off and frees
 * the menu. Both tests end by checking, through tabsSwipe, that the console's pager takes sideways
 * drags again.
 */
package com.elnotra.piper.dashboard;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

import com.elnotra.piper.dashboard.mode.StatusManager;
import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PanicLayoutTest extends DashboardTestCase {

    @Test
    public void slidingPastTheThresholdSoundsTheSirenAndATouchStopsIt() {
        openDashboard();
        View button = view(R.id.panic_btn_layout);

        // From the right edge across to the left edge.
        touch(button, button.getWidth() / 2f, button.getHeight() / 2f, 10 - button.getX(), 0, MotionEvent.ACTION_UP);
        waitUntil("the siren at the Piper", () -> details().optInt("panic_active") == 1 && details().optInt("is_siren_active") == 1);
        waitUntil("the siren on the dashboard", () -> StatusManager.getInstance().isAlarmActive());

        // A plain press on the button while the siren sounds turns panic off at the Piper.
        press(button, button.getWidth() / 2f, button.getHeight() / 2f);
        waitUntil("the siren off at the Piper", () -> details().optInt("panic_active") == 0);
        assertTrue(tabsSwipe());
    }

    @Test
    public void aCancelledSlideGivesTheTabsAndMenuBack() {
        openDashboard();
        View button = view(R.id.panic_btn_layout);
        DrawerLayout menu = (DrawerLayout) view(R.id.drawer_layout);

        // Slides left by half the button's x offset and then cancels. The slide must release the
        // menu lock and leave panic_active at 0.
        touch(button, button.getWidth() / 2f, button.getHeight() / 2f, -button.getX() / 2, 0, MotionEvent.ACTION_CANCEL);

        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, menu.getDrawerLockMode(GravityCompat.START));
        assertTrue(tabsSwipe());
        assertEquals(0, details().optInt("panic_active"));
    }

    /** Whether a sideways drag low on the dashboard would turn the console's tabs. */
    private boolean tabsSwipe() {
        ViewPager tabs = (ViewPager) view(R.id.pager);
        float y = tabs.getHeight() - 30;
        long down = SystemClock.uptimeMillis();
        // The pager intercepts a drag only once it passes the touch slop. A 100 px leftward move
        // near the pager's bottom is well past that, so true means the tabs would swipe.
        tabs.onInterceptTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 250, y, 0));
        boolean swipes = tabs.onInterceptTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        // The cancel ends the made-up gesture so the pager's drag tracking does not carry into
        // later events.
        tabs.onInterceptTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_CANCEL, 150, y, 0));
        return swipes;
    }
}
