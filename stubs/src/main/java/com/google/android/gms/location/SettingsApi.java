// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Play services location settings API. It answers from the platform's
 * LocationManager: SUCCESS when a GPS or network provider is enabled, else RESOLUTION_REQUIRED,
 * resolved by the system location settings screen.
 */
public class SettingsApi {

    public com.google.android.gms.common.api.PendingResult<LocationSettingsResult> checkLocationSettings(com.google.android.gms.common.api.GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The request argument is ignored here: any enabled GPS or network provider gives SUCCESS,
        // whereas Play services checks the settings the request asks for.
        boolean on = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status = on
                ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new com.google.android.gms.common.api.PendingResult<>(new LocationSettingsResult(status));
    }
}
