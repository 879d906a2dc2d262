/*
 * Handles Airship push events. Channel events are only logged, received pushes and posted
 * notifications refresh the backend's alarm status data set, and a tapped notification opens
 * ConsoleActivity. A tapped action button runs the option listener that PluginRegistry holds under
 * that button's ID.
 */
package com.evvovio.piper.receivers;

import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.ui.ConsoleActivity;
import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UAIntentReceiver extends AirshipReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(UAIntentReceiver.class);

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        LOG.info("Channel created. Channel Id: {}.", channelId);
    }

    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        LOG.info("Channel registration updated. Channel Id: {}.", channelId);
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        LOG.info("Channel registration failed.");
    }

    /**
     * Every received push triggers an alarm status refresh through refreshCounts.
     */
    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        LOG.info("Received push notification. Alert: {}. Push ID: {}", message.getAlert(), message.getSendId());
        refreshCounts(context);
    }

    @Override
    protected void onNotificationPosted(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        LOG.info("Notification posted. Push message: {}", notificationInfo.getMessage());
        refreshCounts(context);
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        LOG.info("User clicked notification. Alert: {}", notificationInfo.getMessage().getAlert());

        // open the console ourselves and report the notification as handled
        Intent intent = new Intent(context, ConsoleActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP brings
        // an existing ConsoleActivity forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo, AirshipReceiver.ActionButtonInfo actionButtonInfo) {
        LOG.info("onNotificationActionOpened ButtonID: {} Alert: {}", actionButtonInfo.getButtonId(), notificationInfo.getMessage().getAlert());

        // A button ID with no registered listener does nothing. Either way this returns false,
        // unlike the plain tap, which returns true.
        Menu2.OptionListener listener = PluginRegistry.getInstance().getOptionListener(actionButtonInfo.getButtonId());
        if (listener != null) {
            listener.onSelect(context, notificationInfo.getNotificationId());
        }
        return false;
    }

	/**
	 * The application context must be a PiperApplication or the cast fails; a null backend skips
	 * the refresh.
	 */
	private void refreshCounts(Context context) {
        AppSessionManager backend = ((PiperApplication) context.getApplicationContext()).getBackend();
        if (backend != null) {
            backend.getDataSet(AppSessionManager.ALARM_STATUS_INDEX).refresh();
        }
    }
}
