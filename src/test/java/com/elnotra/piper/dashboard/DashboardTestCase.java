/*
 * Gives the dashboard tests a shared setup and shared tools. openDashboard signs in and stores the
 * console that view and modeText read from. details and changeDetails read and change the living
 * room Piper's status through PiperDevices, and pollUntil moves the phone clock through status
 * polls. The touch helpers build gestures from press and send, which share downTime so every event
 * of one gesture carries the same down time. Call openDashboard before any helper that reads
 * console.
 */
package com.elnotra.piper.dashboard;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnotra.piper.dashboard.mode.StatusManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * The Dashboard tab's tests: signed in as the demo user, whose default Piper is the living room's.
 */
public abstract class DashboardTestCase extends AppTestCase {
    protected static final String LIVING_ROOM = "d1living01";

    protected ConsoleActivity console;

    /** Signs in and waits until the dashboard shows the Piper's mode. */
    protected ConsoleActivity openDashboard() {
        console = signIn(DEMO_EMAIL, PASSWORD);
        // Waiting until the manager has settled means the first mode is on screen before a test
        // taps the ring or reads modeText.
        waitUntil("the Piper's mode", () -> StatusManager.getInstance().isSettled());
        return console;
    }

    protected View view(int id) {
        return console.findViewById(id);
    }

    protected String modeText() {
        return ((TextView) view(R.id.mode_text)).getText().toString();
    }

    /** The living room Piper's status as it stands now. */
    protected static JSONObject details() {
        // Read fresh on every call, so waitUntil lambdas built on it see changes as they happen.
        return PiperDevices.get(LIVING_ROOM).read().optJSONObject("details");
    }

    /**
     * Changes the living room Piper's status at the Piper, as happens without the app (keys and
     * values in turn).
     */
    protected static void changeDetails(Object... keysAndValues) {
        try {
            JSONObject details = new JSONObject();
            // Reads the arguments as pairs: keys must be Strings or the cast fails, and an odd
            // count makes keysAndValues[i + 1] out of range. For example, ("mode", 2,
            // "is_alarmed_state", 1) builds {mode: 2, is_alarmed_state: 1}.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                details.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            PiperDevices.get(LIVING_ROOM).change(new JSONObject().put("details", details));
        } catch (JSONException e) {
            // JSONException is checked, so wrapping it as unchecked spares every test a throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the Piper reports this mode (off 0, stay 1, away 2, vacation 3). */
    protected void waitForPiperMode(int mode) {
        waitUntil("mode " + mode + " at the Piper", () -> details().optInt("mode") == mode);
    }

    /**
     * Lets the dashboard's 30 s status poll run until the app sees the condition; a poll that
     * finds the last request still out waits for the next round.
     */
    protected void pollUntil(String what, BooleanSupplier condition) {
        // Runs at most two rounds, and none if the condition already holds. Each round skips the
        // phone 30 s ahead so a poll comes due, then gives the app 5 s to act on it. The last
        // waitUntil reports under the given description if neither round brought the change.
        for (int round = 0; round < 2 && !condition.getAsBoolean(); round++) {
            phone.skip(30000);
            phone.waitUntil(condition, 5000);
        }
        waitUntil(what, condition);
    }

    /** Taps the mode ring this far from its centre. */
    protected void tapRing(float dx, float dy) {
        View ring = view(R.id.main_view);
        // With dx and dy both 0, touch sends no moves, so the ring gets only a down and an up at
        // the same spot. For example, (-60, -60) lands 60 px left of and above the centre.
        touch(ring, ring.getWidth() / 2f + dx, ring.getHeight() / 2f + dy, 0, 0, MotionEvent.ACTION_UP);
    }

    /**
     * A finger goes down at (x, y) on the view, moves by (dx, dy) in steps and lifts, or the
     * gesture is cancelled there (endAction ACTION_CANCEL).
     */
    protected void touch(View view, float x, float y, float dx, float dy, int endAction) {
        press(view, x, y);
        // Sends ten evenly spaced moves, so the last one lands on (x + dx, y + dy). For example,
        // dx 100 moves by 10, 20, and so on up to 100.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            send(view, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        send(view, endAction, x + dx, y + dy);
    }

    /**
     * Set by press and reused by send for every later event, because each MotionEvent of a gesture
     * must carry the down time of its ACTION_DOWN.
     */
    private long downTime;

    protected void press(View view, float x, float y) {
        downTime = SystemClock.uptimeMillis();
        send(view, MotionEvent.ACTION_DOWN, x, y);
    }

    /** The next event of the gesture begun with press. */
    protected void send(View view, int action, float x, float y) {
        // Each event gets the current uptime as its event time, and the 20 ms idle gives the app
        // time to handle it before the next one.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        phone.idle(20);
    }
}
