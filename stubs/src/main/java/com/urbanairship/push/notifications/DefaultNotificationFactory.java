// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.push.notifications;

import android.content.Context;

/**
 * Stand-in for the Urban Airship default notification factory: keeps the look it is given.
 */
public class DefaultNotificationFactory {

    private final Context context;
    private int color;
    private int smallIcon;
    private String channelId;

    public DefaultNotificationFactory(Context context) {
        this.context = context;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSmallIconId(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    /** The notification channel posted notifications go to. */
    public void setNotificationChannel(String channelId) {
        this.channelId = channelId;
    }

    public int getColor() {
        return color;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public String getChannelId() {
        return channelId;
    }
}
