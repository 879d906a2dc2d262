// Stand-in for the Urban Airship push SDK, which no registry serves under these names.
package com.urbanairship.a;

import com.urbanairship.push.PushMessage;

/**
 * Stand-in for the Urban Airship analytics: keeps the push the app was last opened from.
 */
public class b {

    private String conversionPushId;
    private String conversionMetadata;

    /** Records the push whose notification was opened. */
    public synchronized void a(PushMessage message) {
        conversionPushId = message.getSendId();
        conversionMetadata = message.getMetadata();
    }

    /** The push id of the last opened push. */
    public synchronized String d() {
        return conversionPushId;
    }

    /** The metadata of the last opened push. */
    public synchronized String e() {
        return conversionMetadata;
    }
}
