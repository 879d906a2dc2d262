// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.analytics;

import com.urbanairship.push.PushMessage;

/**
 * Stand-in for the Urban Airship analytics: keeps the push the app was last opened from.
 */
public class Analytics {

    private String conversionPushId;
    private String conversionMetadata;

    /** Records the push whose notification was opened. */
    public synchronized void setConversionPush(PushMessage message) {
        conversionPushId = message.getSendId();
        conversionMetadata = message.getMetadata();
    }

    /** The push id of the last opened push. */
    public synchronized String getConversionSendId() {
        return conversionPushId;
    }

    /** The metadata of the last opened push. */
    public synchronized String getConversionMetadata() {
        return conversionMetadata;
    }
}
