/*
 * Resets the download counter on every broadcast it receives and, for a VIEW action, opens the
 * broadcast's data URI and type in a viewer activity.
 */
package com.evvovio.piper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.service.download.DownloadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadNotificationReceiver extends BroadcastReceiver
{
	/**
	 * onReceive never compares the action to this string, so any broadcast resets the counter.
	 */
	public static final String notificationClearedAction = DownloadNotificationReceiver.class.getCanonicalName() + ".ACTION_NOTIFICATION_CLEARED";
	private static final Logger LOG = LoggerFactory.getLogger( DownloadNotificationReceiver.class );
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		LOG.debug( "received broadcast" );
		
		clearDownloadNotification( context );
		
		if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
		{
			Intent launchIntent = new Intent( Intent.ACTION_VIEW );
			// A receiver's context is not an activity, so NEW_TASK is needed to start one; the
			// read grant lets the viewer open the URI.
			launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			launchIntent.setDataAndType( intent.getData(), intent.getType() );
			launchIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			context.startActivity( launchIntent );
		}
	}

	private void clearDownloadNotification( Context context )
	{
		DownloadService.resetDownloadCounter();
	}
}
