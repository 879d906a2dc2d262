// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for a Play services status: a status code and, when the user can resolve it, the
 * activity that does.
 */
public class Status {

    private final int code;
    private final Intent resolution;

    public Status(int code, Intent resolution) {
        this.code = code;
        this.resolution = resolution;
    }

    /** The status code. */
    public int getStatusCode() {
        return code;
    }

    /** Starts the resolution for a result with the given request code. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            // Throws when there is no resolution, while the real Status then does nothing.
            throw new IntentSender.SendIntentException("status " + code + " has no resolution");
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
