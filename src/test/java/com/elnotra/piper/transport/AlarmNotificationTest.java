/*
 * Checks that an alarm on the simulated device shows a notification titled Alarm Active after
 * sign-in. The notification must be removed once the alarm state clears and the alarm status data
 * set is refreshed. The device is set to mode 2 and alarmed before sign-in, so the first status
 * the app reads already carries the alarm.
 */
package com.elnotra.piper.transport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlarmNotificationTest extends AppTestCase {

    @Test
    public void anAlarmOnThePiperKeepsAStickyNotificationUntilItEnds() throws Exception {
        PiperDevice livingRoom = PiperDevices.get("d1living01");
        // org.json accepts the unquoted keys in this string.
        livingRoom.change(new JSONObject("{details:{mode:2,is_alarmed_state:1}}"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        signIn(DEMO_EMAIL, PASSWORD);

        // Polled, since the notification only appears some time after sign-in.
        waitUntil("the alarm's notification", () -> notifications.getNotification(9019) != null);
        Notification alarm = notifications.getNotification(9019);
        assertEquals("Alarm Active", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        livingRoom.change(new JSONObject("{details:{is_alarmed_state:0}}"));
        // Refreshes the alarm status data set so the app reads the cleared state.
        app().getBackend().getDataSet(AppSessionManager.ALARM_STATUS_INDEX).refresh();

        waitUntil("the notification gone", () -> notifications.getNotification(9019) == null);
    }
}
