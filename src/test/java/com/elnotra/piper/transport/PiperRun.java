package com.elnotra.piper.transport;

import static org.junit.Assert.assertTrue;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as a phone does for the transport tests: the cloud and the Pipers at their seed, a
 * sign-in as LoginActivity makes it, the console MainActivity opens after it.
 */
final class PiperRun {
    static final String DEMO = "demo@homecam.example";
    static final String LIVING_ROOM = "d1living01";

    private PiperRun() {
    }

    /**
     * The transport manager is a process's singleton, but each test has its own application: what
     * an earlier test left in it listens on that test's context. Signing in hands it the handshake
     * set and the credentials again.
     */
    static void start() {
        TransportManager.getInstance().reset();
        PiperCloud.reset();
        PiperDevices.reset();
    }

    static void stop() {
        TransportManager.getInstance().reset();
        PiperDevices.reset();
    }

    static AppSessionManager session() {
        return ((PiperApplication) RuntimeEnvironment.getApplication()).getBackend();
    }

    static void signIn(String email) throws Exception {
        final AtomicReference<ApiResponse> login = new AtomicReference<>();
        session().getApiRequests().login(email, "piper1234", new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(ApiResponse response) {
                login.set(response);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        }).execute2();
        waitFor(() -> login.get() != null);
        assertTrue(login.get().isOk());
        session().getSessionObserver().onLoggedIn();
    }

    static ActivityController<ConsoleActivity> openConsole() {
        return Robolectric.buildActivity(ConsoleActivity.class).create().start().postCreate(null).resume();
    }

    static TransportInfo transport(String deviceIdHash) {
        return TransportManager.getInstance().getTransportInfo(deviceIdHash);
    }

    /** Lets the main looper and the app's threads run until the condition holds, 15 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
