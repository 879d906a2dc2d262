package com.elnotra.piper.transport;

import static com.elnotra.piper.transport.PiperRun.LIVING_ROOM;
import static com.elnotra.piper.transport.PiperRun.session;
import static com.elnotra.piper.transport.PiperRun.transport;
import static com.elnotra.piper.transport.PiperRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperConstants.Modes;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.data.SettingsDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    @Before
    public void setUp() {
        PiperRun.start();
    }

    @After
    public void tearDown() {
        PiperRun.stop();
    }

    @Test
    public void signingInConnectsThroughTheRelayAndLoadsWhatThePiperHolds() throws Exception {
        PiperDevices.get(LIVING_ROOM).change(new JSONObject("{details:{mode:2},settings:{grace_period:'60'}}"));

        PiperRun.signIn(PiperRun.DEMO);
        PiperRun.openConsole();

        final AlarmStatusManager status = (AlarmStatusManager) session().getRepository(AppSessionManager.DEVICE_REPO);
        final ZWaveNodeManager nodes = (ZWaveNodeManager) session().getRepository(AppSessionManager.SETTINGS_REPO);
        final SettingsDataSet settings = (SettingsDataSet) session().getRepository(AppSessionManager.DEVICE_STORE_INDEX);
        final ModesDataSet rules = (ModesDataSet) session().getRepository(AppSessionManager.DATA_HUB_INDEX);
        waitFor(() -> status.getData() != null && nodes.getData() != null && settings.getData() != null && rules.getData() != null);

        assertEquals(TransportInfo.ConnectionState.CONNECTED, transport(LIVING_ROOM).connectionState);
        assertEquals(transport(LIVING_ROOM).activeSessions, session().getActiveCount());
        assertEquals(Modes.away, status.getMode());
        assertEquals("60", settings.getData().getGracePeriod());
        assertEquals("Front Door", nodes.getNodeById(2).getName());
        assertTrue(rules.getSchedule(Modes.away).hub.sirenEnabled);
    }
}
