// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the result of a location settings check.
 */
public class LocationSettingsResult {

    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
