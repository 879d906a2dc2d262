/*
 * Polls the device status, stores each OK result as a DeviceStatus2 and uses it to drive the rest
 * of the app: the events loader's mode, the node, settings and rules data sets, an app-local
 * broadcast and a sticky notification. onSuccess parses the status, then passes the same response
 * to the three dependent data sets so each can parse its own section. After that it shows or
 * clears the notification. Both notification methods share one notification id and a
 * NotificationManager that is fetched on first use. The query methods read the last stored status
 * and return null or false until a status has been stored.
 */
package com.evvovio.piper.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.model.DeviceStatus2;
import com.evvovio.piper.ui.ConsoleActivity;
import com.elnotra.piper.events.EventsLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmStatusManager extends DeviceRequestDataSet<DeviceStatus2> implements DeviceApiRequest.Callbacks, DataSet<DeviceStatus2>
{
	private static final Logger logger = LoggerFactory.getLogger(AlarmStatusManager.class);
	
	/**
	 * The {@link LocalBroadcastManager} used for sending app-local Intents.
	 */
	private final LocalBroadcastManager broadcastManager;
	/**
	 * Decoded once and kept in a static field, so every instance reuses the same large-icon
	 * bitmap.
	 */
	private static Bitmap notificationIcon = null;
	private Context context;
	/**
	 * Fetched from the context on first use by either notification method, then reused.
	 */
	NotificationManager notificationManager;
	
	private final SettingsDataSet settingsManager;
	private final ZWaveNodeManager nodesManager;
	private final ModesDataSet rulesManager;
	private final EventsLoader eventsLoader;
	
	public AlarmStatusManager(Context context, DeviceRequestFactory request, SettingsDataSet settings, ZWaveNodeManager nodes, ModesDataSet rules, EventsLoader eventsLoader)
	{
		super(request.getStatus(), 300 * 1000, 30 * 1000);
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.context = context;
		this.settingsManager = settings;
		this.nodesManager = nodes;
		this.rulesManager = rules;
		this.eventsLoader = eventsLoader;
	}
	
	/**
	 * Runs the base handling first, then on an OK response replaces the stored status, updates the
	 * events loader's mode, fans out to the dependent data sets and syncs the notification.
	 */
	@Override
	public synchronized void onSuccess(DeviceResponse response)
	{
		super.onSuccess(response);		
		
		if (response.isOk())
		{
			DeviceStatus2 newStatus = new DeviceStatus2();
			response.handleObject(newStatus);
	
			setData(newStatus);
			
			notifyDataChanged();
			
			// Mode stays 0 when the status is not alarmed; otherwise it is the enum ordinal, so an
			// alarmed status whose mode is the third constant gives 2.
			int mode = 0;
			if (newStatus.isAlarmed())
				mode = newStatus.getMode().ordinal();
			
			eventsLoader.setMode(mode);
			
			// When a section is absent from the response, the dependent data set is still asked
			// to refresh() instead of parsing.
			if (response.hasArray("nodes"))
				nodesManager.applyResponse(response, "nodes");
			else
				nodesManager.refresh();
			
			if (response.hasObject("settings"))
				settingsManager.parseResponse(response, "settings");
			else
				settingsManager.refresh();
			
			// applyResponse was given a key, so the node data set did not refresh the rules
			// itself; they are parsed or refreshed here instead.
			if (response.hasArray("rules"))
				rulesManager.parseResponse(response, "rules");
			else
				rulesManager.refresh();
			
			// Alarm takes priority over siren: an alarmed status broadcasts and shows the alarm
			// text even if the siren is also active, and the notification is cleared only when
			// neither holds.
			if (newStatus.isAlarmed())
			{
				broadcastManager.sendBroadcast(new Intent("com.evvovio.piper.StatusDataManager.EVENT_ALARM_ACTIVE"));
			
				showNotification(false);
			}
			else if (newStatus.isSirenActive())
			{
				showNotification(true);
			}
			else
			{
				clearNotification();
			}
			
		}
		else
		{
			// On a non-OK response the stored status, the dependent data sets and the notification
			// are all left as they were.
			logger.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
		}
	}
	
	public void clearNotification()
	{
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Uses the same id that showNotification posts with, so this removes that notification;
		// onSuccess calls it for every OK status that is neither alarmed nor siren-active.
		notificationManager.cancel(9019);
	}
	/**
	 * Shows the sticky notification for an active alarm or an active siren.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(boolean isNotAlarm)
	{
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		String title;
		String detail;
		
		// true selects the siren strings, false the alarm strings.
		if (isNotAlarm)
		{
			logger.info("reporting siren state in sticky notification");
			
			title = context.getString(R.string.app_siren_active_title);
			
			detail = context.getString(R.string.app_siren_active_detail);
		}
		else
		{
			logger.info("reporting alarm state in sticky notification");
			title = context.getString(R.string.app_alarm_active_title);
			detail = context.getString(R.string.app_alarm_active_content);
		}
		
		final Intent intent = new Intent(context, ConsoleActivity.class);
		// Tapping opens ConsoleActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
		// rather than stacking another, and NEW_TASK allows starting it from a non-activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		if (notificationIcon == null)
		{
			notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large);
		}
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_global_alert)
				.setContentTitle(title)
				.setContentText(detail)
				.setSmallIcon(R.drawable.ic_global_alert)
				.setColor(ContextCompat.getColor(context, R.color.piper_notable_yellow))
				.setLargeIcon(notificationIcon)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setChannelId("Alarm Notification")
				.setContentIntent(contentIntent);
		// Posting with a fixed id replaces any earlier notification instead of adding another, so
		// repeated polls while alarmed keep a single entry whose time is refreshed.
		notificationManager.notify(9019, notificationBuilder.build());
	}
	
	public PiperConstants.Modes getMode()
	{
		// Null until the first OK status has been stored.
		return getData() == null ? null : getData().getMode();
	}
	
	public boolean isAlarmActive()
	{
		return getData() != null && getData().isAlarmed();
	}
	
	@Override
	protected void onRefreshSuccess()
	{
		super.onRefreshSuccess();
	
	}

	public boolean isSirenActive()
	{
		return getData() != null && getData().isPanicActive();
	}

	public void setAlarmFlags(boolean b)
	{
		// Changes only the stored status object in place, and does nothing when no status is
		// stored; listeners are not notified and the notification is not updated here.
		if (getData() != null)
		{
			getData().setPanicActive(b);
			getData().setAlarmed(b);
			getData().setSirenActive(b);
		}
		
	}
}
