// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.location;

/**
 * Stand-in for the Play services location entry points.
 */
public class LocationServices {

    /** The location API, for building a client. */
    public static final com.google.android.gms.common.api.Api API =
            new com.google.android.gms.common.api.Api("LocationServices.API");

    /** The location settings API. */
    public static final SettingsApi SettingsApi = new SettingsApi();
}
