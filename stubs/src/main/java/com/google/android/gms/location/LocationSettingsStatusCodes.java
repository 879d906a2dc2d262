// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.location;

/**
 * Stand-in for the Play services location settings status codes.
 */
public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
