/*
 * Signs in against a Piper whose mode and grace period were changed first. Waits until the alarm
 * status, Z-Wave nodes, settings and rules data sets are all filled. Then checks that the
 * connection went through the relay: the transport entry is CONNECTED, its port is the one the
 * session uses, and each data set holds the Piper's values.
 */
package com.elnotra.piper.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.PiperConstants.Modes;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.data.SettingsDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONObject;
import org.junit.Test;

public class TransportTest extends AppTestCase {
    private static final String LIVING_ROOM = "d1living01";

    @Test
    public void signingInConnectsThroughTheRelayAndLoadsWhatThePiperHolds() throws Exception {
        // Mode 2 is read back as Modes.away below, and grace_period stays the string "60".
        PiperDevices.get(LIVING_ROOM).change(new JSONObject("{details:{mode:2},settings:{grace_period:'60'}}"));

        signIn(DEMO_EMAIL, PASSWORD);

        AppSessionManager session = app().getBackend();
        AlarmStatusManager status = (AlarmStatusManager) session.getDataSet(AppSessionManager.ALARM_STATUS_INDEX);
        ZWaveNodeManager nodes = (ZWaveNodeManager) session.getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        SettingsDataSet settings = (SettingsDataSet) session.getDataSet(AppSessionManager.SETTINGS_INDEX);
        ModesDataSet rules = (ModesDataSet) session.getDataSet(AppSessionManager.RULES_INDEX);
        // The wait ends only when all four data sets are filled; asserting on any one earlier
        // could read null.
        waitUntil("the Piper's data", () -> status.getData() != null && nodes.getData() != null && settings.getData() != null && rules.getData() != null);

        TransportInfo transport = TransportManager.getInstance().getTransportInfo(LIVING_ROOM);
        assertEquals(TransportInfo.ConnectionState.CONNECTED, transport.connectionState);
        // The session's API port must equal the transport's port, tying the session's requests to
        // this tunnel.
        assertEquals(transport.apiPort, session.getApiPort());
        assertEquals(Modes.away, status.getMode());
        assertEquals("60", settings.getData().getGracePeriod());
        // Node 2's name and the away motion rule come from the device's own data, not from the
        // change above.
        assertEquals("Front Door", nodes.getNodeById(2).getName());
        assertTrue(rules.getRules(Modes.away).motionRule.sirenEnabled);
    }
}
