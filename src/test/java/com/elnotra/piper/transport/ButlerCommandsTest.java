package com.elnotra.piper.transport;

import static com.elnotra.piper.transport.PiperRun.LIVING_ROOM;
import static com.elnotra.piper.transport.PiperRun.session;
import static com.elnotra.piper.transport.PiperRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evvovio.piper.transport.butler.Butler;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.transport.butler.ButlerSpec;
import com.evvovio.piper.ui.ConsoleActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * ButlerService's commands as the app sends them: pause when the last screen leaves, start (which
 * resumes a paused butler) when one comes back, logout on sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class ButlerCommandsTest {

    private final List<ButlerSpec> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        PiperRun.start();
        IntentFilter filter = new IntentFilter(ButlerService.EVENT_BUTLER_STATE);
        filter.addCategory(LIVING_ROOM);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((ButlerSpec) intent.getSerializableExtra(ButlerService.EXTRA_BUTLER_SPEC));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        PiperRun.stop();
    }

    private ButlerSpec last() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void aPausedButlerResumesOnItsPortsAndSigningOutStopsIt() throws Exception {
        PiperRun.signIn(PiperRun.DEMO);
        ActivityController<ConsoleActivity> console = PiperRun.openConsole();
        waitFor(() -> last() != null && last().state == Butler.ButlerState.READY);
        final ButlerSpec connected = last();

        console.pause();
        console.resume();

        waitFor(() -> states.size() > 2);
        assertEquals(Butler.ButlerState.READY, last().state);
        assertArrayEquals(connected.ports, last().ports);
        ShadowLooper.idleMainLooper();

        session().logout();

        waitFor(() -> last().state == Butler.ButlerState.STOPPED);
        assertEquals(false, answers(connected.ports[0]));
    }
}
