/*
 * Drives the dashboard's Z-Wave rows with clicks and synthesized touches, then checks the result
 * both at the Piper and in the UI. The cases are a switch turned on, a dimmer slid to a higher
 * level, and a row dragged below its neighbour whose new place must survive an app restart. Touch
 * helpers dispatch raw MotionEvents and idle between them so the views have time to react.
 */
package com.elnotra.piper.accessories;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evvovio.piper.R;
import com.evvovio.piper.host.Phone;
import com.evvovio.piper.ui.ConsoleActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZWaveAccessoriesFragmentTest extends AccessoriesTestCase {

    @Test
    public void aSwitchTurnsOnFromTheDashboard() {
        openAccessories("Hall Light is off");

        ((CompoundButton) row("Hall Light is off").findViewById(R.id.switch_on_off)).performClick();

        // The Piper is checked first. The row text changes only after the Piper reports the node
        // back, so the second wait covers the way back to the UI.
        waitUntil("the switch on at the Piper", () -> node(3).optInt("value") == 255);
        waitUntil("the row on, from the Piper's node_update", () -> phone.find("Hall Light is on") != null);
    }

    @Test
    public void aDimmerSlidUpSendsItsLevel() {
        openAccessories("Lamp is on");
        SeekBar level = (SeekBar) row("Lamp is on").findViewById(R.id.dimmer_level);

        // All three events share this downTime and are 50 ms apart. x moves from 0.4 to 0.7 to 0.9
        // of the bar's width at half its height, so on a 200 px bar the touches land at 80, 140
        // and 180 px.
        long down = SystemClock.uptimeMillis();
        float y = level.getHeight() / 2f;
        level.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, level.getWidth() * 0.4f, y, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, level.getWidth() * 0.7f, y, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, level.getWidth() * 0.9f, y, 0));

        // The test waits only for a level above 60, not for an exact value.
        waitUntil("a higher level at the Piper", () -> node(4).optInt("value") > 60);
    }

    @Test
    public void aDraggedRowKeepsItsPlaceAfterARestart() {
        openAccessories("Hall Light is off");
        View first = row("Front Door is closed");

        // A move of 1.3 row heights carries the first row past the row below it. For example, a
        // 100 px row moves 130 px.
        drag((RecyclerView) first.getParent(), first, first.getHeight() * 1.3f);
        assertEquals("Hall Light is off", firstRow());

        restartApp();
        waitFor(ConsoleActivity.class);
        // After the restart the node list stays empty until the next status arrives, so one poll
        // period is skipped before the rows are looked for.
        phone.skip(30000);
        openRows();
        assertEquals("Hall Light is off", firstRow());
    }

    /** Long-presses the row, moves it down by dy and lets go. */
    private void drag(RecyclerView list, View row, float dy) {
        long down = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 800 ms, longer than Android's default long-press timeout, makes the list
        // treat the touch as a long press before any move arrives.
        phone.idle(800);
        // Ten equal steps 30 ms apart. With dy = 130 the touch moves to y + 13, y + 26, and so on
        // up to y + 130.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            phone.idle(30);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Gives the list a second to settle the dropped row before the caller reads the order.
        phone.idle(1000);
    }

    private void openRows() {
        waitForRow(phone.top().findViewById(R.id.accessories_container), "Front Door is closed");
    }

    private String firstRow() {
        RecyclerView list = (RecyclerView) phone.top().findViewById(R.id.accessories_container).findViewById(android.R.id.list);
        // getChildAt counts attached views, not adapter positions, so the list is scrolled to the
        // top first to make child 0 be position 0.
        list.scrollToPosition(0);
        phone.idle(100);
        return Phone.texts(list.getChildAt(0)).get(0);
    }
}
