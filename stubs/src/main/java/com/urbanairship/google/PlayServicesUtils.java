// Stand-in for the Urban Airship push SDK, which no registry reachable here serves.
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Urban Airship Play services helper. The stand-in push service needs no Play
 * services, so there is never an error to resolve.
 */
public class PlayServicesUtils {

    private static final String PLAY_STORE = "com.android.vending";

    public static boolean isGooglePlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing here, where the Airship helper starts a resolution for a Play services error.
     */
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
