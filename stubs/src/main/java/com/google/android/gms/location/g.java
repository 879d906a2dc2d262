// Stand-in for the Google Play services SDK, which no registry serves under these names.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the result of a location settings check.
 */
public class g {

    private final Status status;

    public g(Status status) {
        this.status = status;
    }

    public Status a() {
        return status;
    }
}
