/*
 * Checks two paths of live updates for the living-room Piper. A node value changed on the device
 * reaches ZWaveNodeManager through the PubNub subscription the console opens. A Piper that was off
 * the relay at sign-in gets connected once it joins. Both tests first wait for the PubNub keys and
 * the zone's channel, since the subscription needs both.
 */
package com.elnotra.piper.transport;

import static org.junit.Assert.assertEquals;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.data.CloudListManager;
import com.evvovio.piper.data.PubNubDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;

import org.junit.Test;

public class RealtimeMessagesTest extends AppTestCase {
    private static final String LIVING_ROOM = "d1living01";

    private final PiperDevice livingRoom = PiperDevices.get(LIVING_ROOM);

    /** The console subscribes once the cloud gave the PubNub keys and the zone's channel. */
    private void openConsoleAndWaitForPubnub() {
        signIn(DEMO_EMAIL, PASSWORD);
        PubNubDataSet keys = (PubNubDataSet) app().getBackend().getDataSet(AppSessionManager.PUBNUB_KEYS_INDEX);
        CloudListManager zones = (CloudListManager) app().getBackend().getDataSet(AppSessionManager.ZONES_INDEX);
        waitUntil("the PubNub keys and channel", () -> keys.getData() != null && zones.getChannel() != null);
        // The short idle lets the main looper run the subscription once both values are in, before
        // anything changes on the device.
        phone.idle(50);
    }

    /**
     * Looked up on every poll, so each lambda reads the living room's current entry in the
     * reset-per-test TransportManager.
     */
    private static TransportInfo transport() {
        return TransportManager.getInstance().getTransportInfo(LIVING_ROOM);
    }

    @Test
    public void aNodeUpdateFromThePiperReachesTheNodeList() {
        openConsoleAndWaitForPubnub();
        ZWaveNodeManager nodes = (ZWaveNodeManager) app().getBackend().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        waitUntil("the nodes", () -> nodes.getNodeById(2) != null);
        // The node starts at 0, so a later 1 can only come from the device's update.
        assertEquals(0, nodes.getNodeById(2).getValue());

        livingRoom.setNodeValue(2, 1);

        waitUntil("the node's update", () -> nodes.getNodeById(2).getValue() == 1);
    }

    @Test
    public void relayReadyReconnectsAPiperTheRelayDidNotFind() {
        // Leaving the relay before sign-in makes the first connection attempt end with
        // RELAY_PIPER_NOT_FOUND.
        livingRoom.leaveRelay();
        openConsoleAndWaitForPubnub();
        waitUntil("the relay's answer", () -> transport().getError() == TransportInfo.TransportError.RELAY_PIPER_NOT_FOUND);
        // Idles so the app has handled the error before the Piper joins; joining earlier could let
        // the first attempt succeed and skip the reconnect.
        phone.idle(50);

        livingRoom.joinRelay();

        waitUntil("the connection", () -> transport().connectionState == TransportInfo.ConnectionState.CONNECTED);
    }
}
