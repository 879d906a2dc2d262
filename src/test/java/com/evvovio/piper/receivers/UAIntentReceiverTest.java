/*
 * Sends the push service's broadcasts to the app and checks what its receiver does. A received
 * push makes the app fetch the alarm status again. An opened notification starts the console even
 * with the app closed. An opened notification carrying a button id runs the listener of the plugin
 * option behind that button. A small plugin registers one menu whose single option records the
 * notification ids it is chosen on, and it is taken out of the shared registry after each test.
 */
package com.evvovio.piper.receivers;

import android.content.Context;
import android.content.Intent;

import com.elnotra.piper.plugin.Announcement;
import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.Requester;
import com.elnotra.piper.plugin.SettingsEntry;
import com.elnotra.piper.plugin.base.BasePlugin;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;
import com.urbanairship.push.PushMessage;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class UAIntentReceiverTest extends AppTestCase {
    private final ButtonPlugin plugin = new ButtonPlugin();

    @After
    public void removePlugin() {
        // The registry is a singleton that outlives the test; left in, the plugin's menu would
        // reach later tests.
        PluginRegistry.getInstance().getPlugins().remove(plugin);
    }

    @Test
    public void aPushRefreshesTheStatusAndOpeningItOpensTheConsole() throws Exception {
        signIn(DEMO_EMAIL, PASSWORD);
        final AlarmStatusManager status = (AlarmStatusManager) app().getBackend().getDataSet(AppSessionManager.ALARM_STATUS_INDEX);
        waitUntil("the Piper's status", () -> status.getData() != null);
        // The temperature changes only on the device, so the app's status can show 64.5 only after
        // it fetches again in answer to the push.
        PiperDevices.get("d1living01").change(new JSONObject("{\"details\":{\"sensors\":{\"temperature\":64.5}}}"));

        app().sendBroadcast(push(AirshipReceiver.ACTION_PUSH_RECEIVED));
        waitUntil("the status after the push", () -> status.getData().getTemperature() == 64.5);

        phone.close();   // the user has left the app, then taps the notification
        app().sendBroadcast(push(AirshipReceiver.ACTION_NOTIFICATION_OPENED));
        waitFor(ConsoleActivity.class);
    }

    @Test
    public void anActionButtonRunsTheListenerItsPluginRegistered() {
        // Must be added before the restart, since the menus are handed to the push manager during
        // take-off.
        PluginRegistry.getInstance().addPlugin(plugin);
        // The process starts again: take-off hands every plugin menu to the push manager.
        restartApp();
        // Button groups are keyed by menu title, which ButtonPlugin returns as MENU.
        waitUntil("the plugin's button group", () -> UAirship.shared().getPushManager().getActionButtonGroups().containsKey(ButtonPlugin.MENU));
        NotificationActionButtonGroup group = UAirship.shared().getPushManager().getActionButtonGroups().get(ButtonPlugin.MENU);

        // A button id that matches no option is sent first; the final list holding a single entry
        // shows that it ran no listener.
        app().sendBroadcast(push(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_BUTTON_ID, "Unknown"));
        app().sendBroadcast(push(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_BUTTON_ID, group.getButtons().get(0).getId()));
        waitUntil("the option's listener", () -> !plugin.selected.isEmpty());
        // 7 is the notification id every intent built by push() carries.
        assertEquals(Collections.singletonList(7), plugin.selected);
    }

    /** A push posted as notification 7, as the push service hands it to the app. */
    private Intent push(String action) {
        // setPackage limits the broadcast to this app's receivers.
        return new Intent(action).setPackage(app().getPackageName())
                .putExtra(PushMessage.EXTRA_ALERT, "Motion detected in Living Room")
                .putExtra(PushMessage.EXTRA_PUSH_ID, "push-1")
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, 7);
    }

    /** A plugin with one notification button ("Snooze"), which records the notifications it was pressed on. */
    private static class ButtonPlugin extends BasePlugin implements Menu2, Menu2.Option, Menu2.OptionListener {
        /**
         * Serves both as the menu's title and as the key of its button group in the push manager.
         */
        static final String MENU = "snooze_menu";
        /**
         * Filled by onSelect; the test reads it only after waiting for it to be non-empty.
         */
        final List<Integer> selected = new ArrayList<>();

        /**
         * Only what registration needs is real: always enabled, config ignored, no announcements;
         * settings entries and requesters are null.
         */
        public boolean isEnabled() { return true; }
        public void applyConfig(JSONObject json) { }
        public List<Announcement> getAnnouncements(Context context) { return new ArrayList<>(); }
        /**
         * The plugin is its own only menu, the menu its own only option and the option its own
         * listener, so one object answers all four roles.
         */
        public List<Menu2> getMenus() { return Collections.<Menu2>singletonList(this); }
        public List<SettingsEntry> getSettingsEntries() { return null; }
        public Requester findRequester(String id) { return null; }

        public String getTitle() { return MENU; }
        public List<Option> getOptions() { return Collections.<Option>singletonList(this); }
        public String getLabel() { return "Snooze"; }
        public int getPriority() { return 0; }
        public int getOrder() { return 0; }
        public OptionListener getListener() { return this; }

        /**
         * Records the notification id the option was chosen on.
         */
        public void onSelect(Context context, int notificationId) { selected.add(notificationId); }
    }
}
