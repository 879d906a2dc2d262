package com.elnotra.piper.transport;

import static com.elnotra.piper.transport.PiperRun.LIVING_ROOM;
import static com.elnotra.piper.transport.PiperRun.session;
import static com.elnotra.piper.transport.PiperRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    @Before
    public void setUp() {
        PiperRun.start();
    }

    @After
    public void tearDown() {
        PiperRun.stop();
    }

    @Test
    public void anAlarmOnThePiperKeepsAStickyNotificationUntilItEnds() throws Exception {
        PiperDevice livingRoom = PiperDevices.get(LIVING_ROOM);
        livingRoom.change(new JSONObject("{details:{mode:2,is_alarmed_state:1}}"));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        PiperRun.signIn(PiperRun.DEMO);
        PiperRun.openConsole();

        waitFor(() -> notifications.getNotification(9019) != null);
        Notification alarm = notifications.getNotification(9019);
        assertEquals("Alarm Active", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        livingRoom.change(new JSONObject("{details:{is_alarmed_state:0}}"));
        session().getRepository(AppSessionManager.DEVICE_REPO).isReady();

        waitFor(() -> notifications.getNotification(9019) == null);
    }
}
