// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.urbanairship.UAirship;

/**
 * Stand-in for the Urban Airship analytics event base: an event has a type, a time and data, and
 * reads the connection it was made on from the platform.
 */
public abstract class Event {

    private final long time;

    Event(long time) {
        this.time = time;
    }

    /** The event type. */
    public abstract String getType();

    /** The event data. */
    protected abstract com.urbanairship.json.JsonMap getEventData();

    /** The connection type, or null when not connected. */
    protected String getConnectionType() {
        NetworkInfo network = network();
        return network == null ? null : network.getTypeName();
    }

    /** The connection subtype, or null when not connected. */
    protected String getConnectionSubType() {
        NetworkInfo network = network();
        return network == null ? null : network.getSubtypeName();
    }

    private static NetworkInfo network() {
        ConnectivityManager connectivity = (ConnectivityManager) UAirship.shared().getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }
}
