/*
 * Listens for the butler state broadcasts of the living room device and checks their order. The
 * states must be ready after sign-in, ready again on the same ports after the user leaves and
 * relaunches, and stopped after logout, after which the first port refuses a connection. The
 * receiver is registered before each test and appends every ButlerSpec it gets to states, and
 * last() is the newest of them.
 */
package com.elnotra.piper.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.transport.butler.Butler;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.transport.butler.ButlerSpec;
import com.evvovio.piper.ui.ConsoleActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * ButlerService's commands as the app sends them: pause when the last screen leaves, start (which
 * resumes a paused butler) when one comes back, logout on sign-out.
 */
public class ButlerCommandsTest extends AppTestCase {

    /**
     * A copy-on-write list, so reads from the waits never see it half changed.
     */
    private final List<ButlerSpec> states = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(ButlerService.EVENT_BUTLER_STATE);
        // The category limits the receiver to broadcasts for this device id.
        filter.addCategory("d1living01");
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((ButlerSpec) intent.getSerializableExtra(ButlerService.EXTRA_BUTLER_SPEC));
            }
        }, filter);
    }

    private ButlerSpec last() {
        // Gives null before any broadcast has arrived.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private static boolean answers(int port) {
        // A plain TCP connect to the loopback port. Any IOException, such as a refused connection,
        // counts as not answering.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void aPausedButlerResumesOnItsPortsAndSigningOutStopsIt() {
        signIn(DEMO_EMAIL, PASSWORD);
        waitUntil("the butler ready", () -> last() != null && last().state == Butler.ButlerState.READY);
        ButlerSpec connected = last();

        // The user leaves the app and comes back to it: the same butler goes on, on the same ports.
        int seen = states.size();
        phone.back();
        launch();
        waitFor(ConsoleActivity.class);

        waitUntil("the butler ready again", () -> states.size() > seen && last().state == Butler.ButlerState.READY);
        // The ports must hold the same values as before leaving.
        assertArrayEquals(connected.ports, last().ports);

        app().getBackend().logout();

        waitUntil("the butler stopped", () -> last().state == Butler.ButlerState.STOPPED);
        // Once stopped, the first port must no longer accept connections.
        assertEquals(false, answers(connected.ports[0]));
    }
}
