// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

/**
 * Stand-in for the Urban Airship receiver that apps extend. No push service sends to it; whoever
 * plays that part (the push manager for channel registration, a test or a device stand-in for
 * pushes) broadcasts one of the actions below with the extras below, and onReceive hands it to the
 * matching callback as the SDK would.
 */
public abstract class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.CHANNEL_UPDATED";
    public static final String ACTION_REGISTRATION_FAILED = "com.urbanairship.REGISTRATION_FAILED";
    /** A push arrived; with EXTRA_NOTIFICATION_ID it was also posted as that notification. */
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.PUSH_RECEIVED";
    /** The user opened a posted notification; with EXTRA_BUTTON_ID through that action button. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.NOTIFICATION_OPENED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.CHANNEL_ID";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.NOTIFICATION_ID";
    public static final String EXTRA_BUTTON_ID = "com.urbanairship.BUTTON_ID";
    // The push message itself: PushMessage.EXTRA_ALERT, PushMessage.EXTRA_PUSH_ID, PushMessage.EXTRA_METADATA.

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_CHANNEL_CREATED.equals(action)) {
            onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
        } else if (ACTION_CHANNEL_UPDATED.equals(action)) {
            onChannelUpdated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
        } else if (ACTION_REGISTRATION_FAILED.equals(action)) {
            onChannelRegistrationFailed(context);
        } else if (ACTION_PUSH_RECEIVED.equals(action) || ACTION_NOTIFICATION_OPENED.equals(action)) {
            PushMessage message = new PushMessage(intent.getExtras());
            boolean posted = intent.hasExtra(EXTRA_NOTIFICATION_ID);
            NotificationInfo info = new NotificationInfo(message, intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
            if (ACTION_PUSH_RECEIVED.equals(action)) {
                onPushReceived(context, message, posted);
                if (posted) {
                    onNotificationPosted(context, info);
                }
            } else {
                UAirship airship = UAirship.shared();
                if (airship != null) {
                    airship.getAnalytics().setConversionPush(message);
                }
                String buttonId = intent.getStringExtra(EXTRA_BUTTON_ID);
                if (buttonId == null) {
                    onNotificationOpened(context, info);
                } else {
                    onNotificationOpened(context, info, new ActionButtonInfo(buttonId));
                }
            }
        }
    }

    /** The push channel was created. */
    protected void onChannelCreated(Context context, String channelId) {
    }

    /** The push channel registration was updated. */
    protected void onChannelUpdated(Context context, String channelId) {
    }

    /** The push channel registration failed. */
    protected void onChannelRegistrationFailed(Context context) {
    }

    /** A push arrived. */
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** A push was posted as a notification. */
    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) {
    }

    /** A notification was opened; true when the app handled it. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    /** An action button of a notification was pressed; true when the app handled it. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }

    /** A posted notification: its push message and notification id. */
    public static class NotificationInfo {

        private final PushMessage message;
        private final int notificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    /** A pressed action button: its id. */
    public static class ActionButtonInfo {

        private final String buttonId;

        public ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String getButtonId() {
            return buttonId;
        }
    }
}
