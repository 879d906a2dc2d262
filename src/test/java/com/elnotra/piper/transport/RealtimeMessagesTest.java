package com.elnotra.piper.transport;

import static com.elnotra.piper.transport.PiperRun.LIVING_ROOM;
import static com.elnotra.piper.transport.PiperRun.session;
import static com.elnotra.piper.transport.PiperRun.transport;
import static com.elnotra.piper.transport.PiperRun.waitFor;
import static org.junit.Assert.assertEquals;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.data.CloudListManager;
import com.evvovio.piper.data.PubNubDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RealtimeMessagesTest {

    private final PiperDevice livingRoom = PiperDevices.get(LIVING_ROOM);

    @Before
    public void setUp() {
        PiperRun.start();
    }

    @After
    public void tearDown() {
        PiperRun.stop();
    }

    /** The console subscribes once the cloud gave the PubNub keys and the zone's channel. */
    private void openConsoleAndWaitForPubnub() throws Exception {
        PiperRun.signIn(PiperRun.DEMO);
        PiperRun.openConsole();
        final PubNubDataSet keys = (PubNubDataSet) session().getRepository(AppSessionManager.DOWNLOAD_REPO);
        final CloudListManager zones = (CloudListManager) session().getRepository(AppSessionManager.NOTIFICATION_REPO);
        waitFor(() -> keys.getData() != null && zones.scheduleBackoff() != null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNodeUpdateFromThePiperReachesTheNodeList() throws Exception {
        openConsoleAndWaitForPubnub();
        final ZWaveNodeManager nodes = (ZWaveNodeManager) session().getRepository(AppSessionManager.SETTINGS_REPO);
        waitFor(() -> nodes.getNodeById(2) != null);
        assertEquals(0, nodes.getNodeById(2).getValue());

        livingRoom.setNodeValue(2, 1);

        waitFor(() -> nodes.getNodeById(2).getValue() == 1);
    }

    @Test
    public void relayReadyReconnectsAPiperTheRelayDidNotFind() throws Exception {
        livingRoom.leaveRelay();
        openConsoleAndWaitForPubnub();
        waitFor(() -> transport(LIVING_ROOM).getError() == TransportInfo.TransportError.RELAY_PIPER_NOT_FOUND);
        ShadowLooper.idleMainLooper();

        livingRoom.joinRelay();

        waitFor(() -> transport(LIVING_ROOM).connectionState == TransportInfo.ConnectionState.CONNECTED);
    }
}
