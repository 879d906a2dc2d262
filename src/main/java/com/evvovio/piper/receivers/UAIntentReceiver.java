package com.evvovio.piper.receivers;

import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.ui.ConsoleActivity;
import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.urbanairship.d_2;
import com.urbanairship.push.k;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UAIntentReceiver extends d_2 {

    private static final Logger LOG = LoggerFactory.getLogger(UAIntentReceiver.class);

    @Override
    protected void a(Context context, String channelId) {
        LOG.info("Channel created. Channel Id: {}.", channelId);
    }

    @Override
    protected void b(Context context, String channelId) {
        LOG.info("Channel registration updated. Channel Id: {}.", channelId);
    }

    @Override
    protected void a(Context context) {
        LOG.info("Channel registration failed.");
    }

    /**
     * Every received push triggers an alarm status refresh through refreshCounts.
     */
    @Override
    protected void a(Context context, k message, boolean notificationPosted) {
        LOG.info("Received push notification. Alert: {}. Push ID: {}", message.f(), message.c());
        refreshCounts(context);
    }

    @Override
    protected void a(Context context, d_2.b_2 notificationInfo) {
        LOG.info("Notification posted. Push message: {}", notificationInfo.a());
        refreshCounts(context);
    }

    /**
     * Returning true reports the click as handled. CLEAR_TOP brings back an existing console
     * rather than stacking a new one.
     */
    @Override
    protected boolean b(Context context, d_2.b_2 notificationInfo) {
        LOG.info("User clicked notification. Alert: {}", notificationInfo.a().f());

        // open the console ourselves and report the notification as handled
        Intent intent = new Intent(context, ConsoleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    @Override
    protected boolean a(Context context, d_2.b_2 notificationInfo, d_2.a_2 actionButtonInfo) {
        LOG.info("onNotificationActionOpened ButtonID: {} Alert: {}", actionButtonInfo.a(), notificationInfo.a().f());

        // The button id selects a registered option. An unknown id is ignored.
        Menu2.OptionListener listener = PluginRegistry.getInstance().getOptionListener(actionButtonInfo.a());
        if (listener != null) {
            listener.onSelect(context, notificationInfo.b());
        }
        // Returns false even after running a matching listener.
        return false;
    }

	/**
	 * The application context must be a PiperApplication. A null backend skips the refresh.
	 */
	private void refreshCounts(Context context) {
        AppSessionManager backend = ((PiperApplication) context.getApplicationContext()).getBackend();
        if (backend != null) {
            backend.getDataSet(AppSessionManager.ALARM_STATUS_INDEX).refresh();
        }
    }
}
