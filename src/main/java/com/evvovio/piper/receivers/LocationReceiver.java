/*
 * Saves the location from a location-change broadcast into the default shared preferences as
 * latitude and longitude strings plus a timestamp.
 */
package com.evvovio.piper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

public class LocationReceiver extends BroadcastReceiver
{

	public LocationReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if( intent.hasExtra( LocationManager.KEY_PROVIDER_ENABLED ) )
		{
			boolean enabled = intent.getBooleanExtra( LocationManager.KEY_PROVIDER_ENABLED, true );
			if( enabled )
			{
				
			}
			else
			{
				
			}
		}
		
		if( intent.hasExtra( LocationManager.KEY_LOCATION_CHANGED ) )
		{
			// The stored time is when the broadcast arrived, taken from System.currentTimeMillis,
			// not the location's fix time. Coordinates go through String.valueOf, so readers must
			// parse them back to double.
			Location location = (Location)intent.getExtras().get( LocationManager.KEY_LOCATION_CHANGED );
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			prefs.edit()
				.putString( "WIFI_SETUP_LAST_KNOWN_LAT", String.valueOf( location.getLatitude() ) )
				.putString( "WIFI_SETUP_LAST_KNOWN_LONG", String.valueOf( location.getLongitude() ) )
				.putLong( "WIFI_SETUP_LAST_LOCATION_TIME", System.currentTimeMillis() )
				.apply();  // only the coordinates and the time are stored
		}

	}
}
