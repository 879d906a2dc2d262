/*
 * Base for the video screen tests, run in landscape. Before each test it sets the camera view back
 * to single. After each test it closes the phone and resets TransportManager and PiperDevices. Its
 * helpers open live video from a dashboard still, or an event from the Events list. They also send
 * drags and two-finger pinches as MotionEvents and wait for the first frame by the progress view
 * hiding. Tests call openLiveVideo, tapStill or openEvent first, then waitForFirstFrame where they
 * need video.
 */
package com.evvovio.piper.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elnotra.piper.transport.TransportManager;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.video.CameraInterfaceNative;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

/**
 * The video screen's tests: the phone is held landscape, as the screen asks.
 */
@Config(qualifiers = "land")
public abstract class VideoTestCase extends AppTestCase {
    /**
     * Device hashes the subclasses use. In these tests the living room device has night vision and
     * accessories, and the garage device lacks night vision.
     */
    protected static final String LIVING_ROOM = "d1living01";
    protected static final String GARAGE = "d1garage02";

    @Before
    public void singleView() {
        // A new process: the camera view starts single.
        CameraInterfaceNative.getInstance().setViewType(1);
    }

    @After
    public void stopPipers() {
        // The phone is closed before TransportManager and PiperDevices are reset, so no screen
        // still uses them during the reset.
        phone.close();
        TransportManager.getInstance().reset();
        PiperDevices.reset();
    }

    protected static PiperDevice piper(String hash) {
        // Returns the PiperDevices entry for the hash, through which tests read and change that
        // device.
        return PiperDevices.get(hash);
    }

    /** Signs in and taps the dashboard's still of the Piper, once its connection is up. */
    protected VideoActivity openLiveVideo(String hash) {
        signIn(DEMO_EMAIL, PASSWORD);
        return tapStill(hash);
    }

    /**
     * On the console's dashboard: swipes to the Piper's still and taps it, again after a moment if
     * the tap was ignored (while the Piper's connection is being made).
     */
    protected VideoActivity tapStill(String hash) {
        ConsoleActivity console = waitFor(ConsoleActivity.class);
        // The family data set lists the account's devices; the hash must appear there before its
        // index can be found.
        FamilyDataSet family = (FamilyDataSet) app().getBackend().getDataSet(AppSessionManager.FAMILY_INDEX);
        waitUntil("the Pipers", () -> family.getDeviceList().getDevice(hash) != null);
        // The video screen keeps the connection's changes to itself: what the app loads over the
        // default Piper's tunnel, such as its accessories, comes while the dashboard shows.
        waitUntil("the connection", () -> app().getBackend().getApiPort() > 0);
        // The still's page is the device's position in a copy of the device list, so the pager is
        // taken to show devices in that order.
        int index = family.getDeviceList().copyDevices().indexOf(family.getDeviceList().getDevice(hash));
        ViewPager stills = (ViewPager) console.findViewById(R.id.stills_pager);
        stills.setCurrentItem(index);
        // Each round taps the still only when its fragment is resumed, then waits 500 ms, and
        // succeeds once a VideoActivity is on top. A tap ignored while the connection is made is
        // simply repeated on the next round.
        waitUntil("the video screen", () -> {
            Fragment still = (Fragment) stills.getAdapter().instantiateItem(stills, index);
            if (still.isResumed()) {
                still.getView().findViewById(R.id.fading_image_view).performClick();
            }
            phone.idle(500);
            return phone.top() instanceof VideoActivity;
        });
        return (VideoActivity) phone.top();
    }

    /** Signs in, opens the Events tab and taps the event with this title, scrolling to it. */
    protected VideoActivity openEvent(String title) {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        ((TabLayout) console.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The Events tab's list sits inside the tab pages, so it is found by walking the view tree
        // for a shown, non-empty ListView.
        waitUntil("the events", () -> shownList(console.getWindow().getDecorView()) != null);
        ListView list = shownList(console.getWindow().getDecorView());
        // Selecting rows one after another scrolls until the title is on screen, stopping at the
        // last row. If the title never appears, row is null and the walk below throws.
        for (int i = 0; phone.find(title) == null && i < list.getCount(); i++) {
            list.setSelection(i);
            phone.idle(50);
        }
        View row = phone.find(title);
        // phone.find returns a view inside the row, so parents are climbed to the list's direct
        // child, which getPositionForView needs.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // The click goes through the list, so the screen gets the same item click a tap on the row
        // would give.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return waitFor(VideoActivity.class);
    }

    private static ListView shownList(View view) {
        // Only a visible list with rows counts, so hidden or empty lists in other tab pages are
        // skipped.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getCount() > 0) {
            return (ListView) view;
        }
        // The search is depth-first and the first match wins; views that are not groups have no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = shownList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** A finger goes down at (x, y) on the view, moves by (dx, dy) in steps and lifts. */
    protected void drag(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart cover the distance evenly. For example, a dx of 200 moves the
        // finger 20 px per step, and the lift follows at 220 ms on the end point.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The idle lets the view act on the gesture before the caller checks it.
        phone.idle(50);
    }

    /** Two fingers on either side of (x, y) on the view move apart from the first distance to the second. */
    protected void pinch(View view, float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone, and the second joins 10 ms later as pointer index 1.
        view.dispatchTouchEvent(fingers(down, 0, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan));
        // ACTION_POINTER_DOWN ORed with 1 shifted by ACTION_POINTER_INDEX_SHIFT names pointer
        // index 1 as the one going down.
        view.dispatchTouchEvent(fingers(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // The span grows by a tenth of the change each step: from 180 to 230 it adds 5 per
            // step.
            view.dispatchTouchEvent(fingers(down, 10 + i * 20, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        // The second finger lifts first, then the first finger, mirroring the order they went
        // down.
        view.dispatchTouchEvent(fingers(down, 230, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpan));
        view.dispatchTouchEvent(fingers(down, 240, MotionEvent.ACTION_UP, 1, x, y, toSpan));
        phone.idle(50);
    }

    private static MotionEvent fingers(long down, long after, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 is half the span left of x and pointer 1 half right, both at y, so the
            // span is their distance. For example, x 100 with span 180 puts them at 10 and 190.
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta or button state, both precisions 1, device 0, and no edge flags, source or
        // flags.
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Waits until the video shows: the progress gives way on the first frame. */
    protected void waitForFirstFrame(VideoActivity video) {
        // Error cases also hide the progress view, so this wait ends on an error as well as on a
        // frame.
        View progress = video.findViewById(R.id.progress);
        waitUntil("the first frame", () -> progress.getVisibility() == View.GONE);
    }
}
