// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.push;

import android.os.Bundle;

/**
 * Stand-in for the Urban Airship push message: reads the push from the extras it came with.
 */
public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.ALERT";
    public static final String EXTRA_PUSH_ID = "com.urbanairship.PUSH_ID";
    public static final String EXTRA_METADATA = "com.urbanairship.METADATA";

    private final Bundle extras;

    public PushMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    /** The alert text. */
    public String getAlert() {
        return extras.getString(EXTRA_ALERT);
    }

    /** The push id. */
    public String getSendId() {
        return extras.getString(EXTRA_PUSH_ID);
    }

    public String getMetadata() {
        return extras.getString(EXTRA_METADATA);
    }

    @Override
    public String toString() {
        return "push " + getSendId() + ": " + getAlert();
    }
}
