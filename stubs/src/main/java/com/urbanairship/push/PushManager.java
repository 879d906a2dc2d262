// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationActionButtonGroup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Urban Airship push manager. It keeps what the app sets, for the getters below.
 * Updating the registration gives the app a push channel id on the first update and broadcasts
 * AirshipReceiver.ACTION_CHANNEL_CREATED, then AirshipReceiver.ACTION_CHANNEL_UPDATED, to the app's own receivers.
 */
public class PushManager {

    private final Context context;
    private final Map<String, NotificationActionButtonGroup> actionButtonGroups = new LinkedHashMap<>();
    private String alias;
    private boolean userNotificationsEnabled;
    private boolean pushEnabled;
    private DefaultNotificationFactory notificationFactory;
    private String channelId;

    public PushManager(Context context) {
        this.context = context;
    }

    /** Sets the alias (the user id), or clears it with null. */
    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public synchronized void a(boolean userNotificationsEnabled) {
        this.userNotificationsEnabled = userNotificationsEnabled;
    }

    public synchronized void b(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public synchronized void setNotificationFactory(DefaultNotificationFactory notificationFactory) {
        this.notificationFactory = notificationFactory;
    }

    public synchronized void addNotificationActionButtonGroup(String groupId, NotificationActionButtonGroup group) {
        actionButtonGroups.put(groupId, group);
    }

    /** Updates the registration. */
    public void updateRegistration() {
        String action;
        synchronized (this) {
            action = channelId == null ? AirshipReceiver.ACTION_CHANNEL_CREATED : AirshipReceiver.ACTION_CHANNEL_UPDATED;
            if (channelId == null) {
                // Here the channel id is a random UUID made on the device, where the Airship SDK
                // gets it by registering the channel with its servers.
                channelId = UUID.randomUUID().toString();
            }
        }
        context.sendBroadcast(new Intent(action)
                .setPackage(context.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, getChannelId()));
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized boolean isUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    public synchronized DefaultNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public synchronized Map<String, NotificationActionButtonGroup> getActionButtonGroups() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(actionButtonGroups));
    }

    /** The push channel id, or null before the first registration update. */
    public synchronized String getChannelId() {
        return channelId;
    }
}
