/*
 * Signs in and checks the push setup made for the user. The alias is set, push and user
 * notifications are on, a channel id exists and three notification channels are created. The
 * notification factory gets the app's color, icon and alarm channel. It then signs out through the
 * console's drawer and checks that the alias is cleared and both switches are off.
 */
package com.evvovio.piper;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.evvovio.piper.ui.ConsoleActivity;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.PushManager;
import com.urbanairship.UAirship;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AirshipSetupTest extends AppTestCase {

    @Test
    public void pushIsSetUpForTheSignedInUserAndClearedOnSignOut() {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        final PushManager push = UAirship.shared().getPushManager();
        // The alias is set some time after the console opens, so the test waits for it before
        // reading the rest of the push state.
        waitUntil("the user's alias", () -> "1001".equals(push.getAlias()));
        assertTrue(push.isPushEnabled());
        assertTrue(push.isUserNotificationsEnabled());
        assertNotNull(push.getChannelId());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel id doubles as the assertion message, so a failure names the missing
        // channel.
        for (String channel : new String[] {"Alarm Notification", "Video Download", "piper_notification"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        DefaultNotificationFactory factory = push.getNotificationFactory();
        assertEquals(ContextCompat.getColor(app(), R.color.piper_primary), factory.getColor());
        assertEquals(R.drawable.ic_notification, factory.getSmallIcon());
        assertEquals("Alarm Notification", factory.getChannelId());

        DrawerLayout drawer = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The sign-out item lives in the drawer, so the drawer must be fully open before its text
        // can be tapped.
        waitUntil("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        // The label is tapped twice: once in the drawer and once more where it shows again to
        // confirm.
        clickText(R.string.logout_sign_out_action);
        clickText(R.string.logout_sign_out_action);
        waitForWelcome();
        waitUntil("the alias cleared", () -> push.getAlias() == null);
        assertFalse(push.isPushEnabled());
        assertFalse(push.isUserNotificationsEnabled());
    }
}
