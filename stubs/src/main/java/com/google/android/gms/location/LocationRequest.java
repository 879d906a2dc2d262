// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.location;

/**
 * Stand-in for a Play services location request: keeps what it is given.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority;
    private long interval;
    private long fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The update interval in milliseconds. */
    public LocationRequest setInterval(long interval) {
        // No range check here, while the real setInterval throws IllegalArgumentException for a
        // negative interval.
        this.interval = interval;
        return this;
    }

    /** The fastest update interval in milliseconds. */
    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }
}
