/*
 * Loads the zone list from the cloud service and parses each OK response through a private list
 * parser whose own list becomes the stored data. That list is cleared and refilled on each parse,
 * so holders of getData() see it change in place, and release empties it. hasDataChanged always
 * reports a change, and getChannel reads from the first parsed zone.
 */
package com.evvovio.piper.data;

import android.content.Context;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.JsonListModel;
import com.evvovio.piper.model.ZoneConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudListManager extends CloudRequestDataSet<List<ZoneConfig>> implements CloudApiRequest.Callbacks, DataSet<List<ZoneConfig>>
{
	private static final Logger logger = LoggerFactory.getLogger(CloudListManager.class);

	public CloudListManager(Context context, CloudApiService request, int realtimeInterval, int initialBackoffInterval)
	{
		super(request.getZones(), realtimeInterval, initialBackoffInterval);
	}
	
	public CloudListManager(Context context, CloudApiService request)
	{
		// Uses 20 * 60000 = 1,200,000 for both intervals.
		this(context, request, 20 * 60000, 20 * 60000);
	}

	/**
	 * Declared after the constructors, but the initializer runs before the constructor body, so
	 * the parser exists before any response arrives.
	 */
	private ItemListParser zoneParser = new ItemListParser();

	@Override
	public synchronized void onSuccess(ApiResponse response)
	{
		super.onSuccess(response);
		
		if (response.isOk())
		{
			response.handleArray(zoneParser);
		
			setData(zoneParser.getItems());
			
			notifyDataChanged();
		}
		else
		{
			logger.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
			// A non-OK response is reported as a refresh failure after the base success handling
			// has already run.
			onRefreshFailure();
		}
	}
	
	@Override
	protected boolean hasDataChanged()
	{
		return true;
	}

	public String getChannel()
	{
		final List<ZoneConfig> zones = zoneParser.getItems();
		
		// Null for an empty list or a null first element; otherwise the first zone's channel, even
		// if later zones differ.
		final String channel = zones.size() > 0 && zones.get(0) != null ? zones.get(0).channel : null;
		
		return channel;
	}
	
	@Override
	public synchronized void release()
	{
		super.release();
		
		zoneParser.items.clear();
	}

	@Override
	public void onServiceUpdated(CloudApiService config)
	{
		setRequest(config.getZones());
	}
	
	private static class ItemListParser implements JsonListModel
	{
		private List<ZoneConfig> items = new ArrayList<>();

		@Override
		public void readJsonArray(JSONArray data)
		{
			// Starting from empty means each parse replaces the previous zones rather than
			// appending.
			items.clear();
			
			for (int i = 0; i < data.length(); i += 1)
			{
				final ZoneConfig zone = new ZoneConfig();

				try
				{
					// An element that isn't an object or fails to read is skipped, so an array of
					// three with a bad second entry yields two zones.
					zone.readJson(data.getJSONObject(i));
					
					items.add(zone);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		public List<ZoneConfig> getItems()
		{
			return items;
		}
	}
}
