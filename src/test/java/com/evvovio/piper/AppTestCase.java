/*
 * Base for the app's Robolectric tests. Before each test it clears the app-wide singletons, puts
 * the hosts back to their seed and creates a Phone. After each test it closes the phone and waits
 * until no cloud or device request thread is still running. Tests drive the app only through the
 * phone and through helpers that wait with a timeout; signIn, for example, chains launchToWelcome,
 * acceptEula, the sign-in tap and submitLogin up to ConsoleActivity. restartApp imitates a new
 * process by resetting the same in-memory state and calling the application's onCreate again.
 */
package com.evvovio.piper;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elnotra.piper.dashboard.mode.BlankState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.plugin.webstore.announcement.BuyAccessoriesAnnouncement;
import com.elnotra.piper.transport.TransportManager;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.host.Phone;
import com.evvovio.piper.host.PiperHost;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.ui.EulaActivity;
import com.evvovio.piper.ui.LoginActivity;
import com.evvovio.piper.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Base of the app's tests: the host's stand-ins are back at their seed, and the app starts as a
 * phone starts it, through {@link #phone}. Waits let the main looper run while the app's background
 * requests come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String DEMO_EMAIL = "demo@homecam.example";
    protected static final String PASSWORD = "piper1234";
    /**
     * One limit for every wait and for draining requests after a test: a wait past 20000 ms fails
     * with what is on screen, while the drain just stops.
     */
    private static final long TIMEOUT_MS = 20000;

    /**
     * A new instance for every test in startHost; closeApp checks for null in case startHost
     * stopped before assigning it.
     */
    protected Phone phone;

    @Before
    public void startHost() {
        // Each test is a new process for the app: its transport singleton and butler registry start
        // empty and the dashboard's state blank.
        TransportManager.getInstance().reset();
        // The butler registry is a private static map, so reflection swaps in an empty one;
        // otherwise a butler from the last test would still be registered under its device id.
        ReflectionHelpers.setStaticField(ButlerService.class, "butlersByDeviceId", new HashMap<>());
        StatusManager.getInstance().setState(new BlankState());
        // Puts the cloud and the devices back to their seed; tests that edit accounts or devices
        // rely on starting from it.
        PiperHost.reset();
        // The user saw the accessories store's offer lately, so it does not cover the console
        // (AnnouncementManagerTest clears this).
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong(new BuyAccessoriesAnnouncement().getPreferenceKey(), System.currentTimeMillis()).apply();
        // The phone is created last, once the stored state it reads is in place.
        phone = new Phone();
    }

    @After
    public void closeApp() {
        if (phone != null) {
            phone.close();
        }
        TransportManager.getInstance().reset();
        // Requests this test started may still run on other threads; draining them here keeps them
        // from reaching hosts the next test resets.
        waitForRequestsSent();
    }

    /**
     * Waits while the app's requests are still on their way, so that none lands on the host after
     * the next test has put it back to its seed.
     */
    private static void waitForRequestsSent() {
        // Polls every 20 ms until no request runs or 20000 ms have passed; a timeout ends the wait
        // without failing the test.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (requestRunning() && System.currentTimeMillis() < end) {
            SystemClock.sleep(20);
        }
    }

    private static boolean requestRunning() {
        // Scans every live thread's whole stack, not just its top, for a run frame whose class
        // equals CloudApiRequest or DeviceApiRequest by exact name; one match means a request is
        // still running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                String type = frame.getClassName();
                if (frame.getMethodName().equals("run")
                        && (type.equals(CloudApiRequest.class.getName()) || type.equals(DeviceApiRequest.class.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    protected PiperApplication app() {
        // The cast holds only while Robolectric runs with the app's PiperApplication.
        return (PiperApplication) RuntimeEnvironment.getApplication();
    }

    /** Taps the app's icon. */
    protected Activity launch() {
        return phone.launch(Phone.launcherIntent());
    }

    /**
     * The system ends the app's process and the user taps the icon again: the application starts
     * over from what it stored.
     */
    protected Activity restartApp() {
        // Order matters: the phone closes first so its activities end, then the in-memory
        // singletons reset. onCreate then runs again on the same application object before the
        // launcher intent is sent; stored preferences and credentials are kept.
        phone.close();
        // The new process has its own transport and dashboard state.
        TransportManager.getInstance().reset();
        StatusManager.getInstance().setState(new BlankState());
        app().onCreate();
        return launch();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // phone.waitUntil returns false on timeout, and the failure message adds what
        // phone.describe reports on screen.
        if (!phone.waitUntil(condition, TIMEOUT_MS)) {
            fail("timed out waiting for " + what + "; on screen: " + phone.describe());
        }
    }

    /** Waits until an activity of this type is on top. */
    protected <T extends Activity> T waitFor(final Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(phone.top()));
        // The top is read again after the wait; it is the activity the condition matched unless
        // the top changed between the two calls.
        return type.cast(phone.top());
    }

    /**
     * Lets tests write account edits that throw JSONException; changeAccount rethrows it as
     * IllegalStateException inside the callback it passes to editAccount.
     */
    protected interface AccountChange {
        void apply(JSONObject account) throws JSONException;
    }

    /** Changes the cloud's account, as happens outside this phone. */
    protected static void changeAccount(String email, AccountChange change) {
        // The edit goes to the cloud's copy of the account; the app sees it on its next request.
        PiperCloud.editAccount(email, account -> {
            try {
                change.apply(account);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Agrees to the EULA the app shows. */
    protected void acceptEula() {
        waitFor(EulaActivity.class);
        // Two taps in order, continue first and then agree, each waiting until its label shows.
        clickText(R.string.ev_continue_action);
        clickText(R.string.eula_i_agree_action);
    }

    /** Waits for the launch screen's welcome form. */
    protected MainActivity waitForWelcome() {
        MainActivity main = waitFor(MainActivity.class);
        // Both checks are needed: MainActivity must still be on top, and its form container must
        // be visible, since the activity can be on top before the form is shown.
        waitUntil("the welcome form", () -> phone.top() == main && main.findViewById(R.id.form_container).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Starts the app, accepts the EULA the cloud shows and waits for the welcome form. */
    protected MainActivity launchToWelcome() {
        launch();
        acceptEula();
        return waitForWelcome();
    }

    /** Fills in the sign-in form and sends it. */
    protected void submitLogin(String email, String password) {
        LoginActivity login = waitFor(LoginActivity.class);
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The fields are set directly, with no typing events, and the button is clicked at once.
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** From a fresh start to the console, through the welcome form and the sign-in screen. */
    protected ConsoleActivity signIn(String email, String password) {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        submitLogin(email, password);
        return waitFor(ConsoleActivity.class);
    }

    /** Waits until the default Piper's software version is known, which screens check before offering some parts. */
    protected void waitForPiperSoftware() {
        String key = app().getString(R.string.pref_key_device_software_version);
        // Only the key's presence counts, not its value.
        waitUntil("the Piper's software version", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains(key));
    }

    protected TextView findText(int stringRes) {
        // Returns null while the text is not shown, which callers use as a wait condition.
        return phone.find(app().getString(stringRes));
    }

    /** A finger pulls the view down from its top, as to refresh it. */
    protected void pullDown(View view) {
        // Traced: down at y=10, then moves i=1..10 at y=10+30*i, every 20 ms (i=10 gives y=310 at
        // 200 ms), then up at y=310 at 220 ms, all at the view's horizontal middle.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, 10 + 30 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, 310, 0));
    }

    /** Waits for the text to show, then taps it. */
    protected void clickText(int stringRes) {
        final String text = app().getString(stringRes);
        // phone.tap reports whether it found and tapped the text, so the wait retries until the
        // text shows.
        waitUntil("\"" + text + "\"", () -> phone.tap(text));
    }
}
