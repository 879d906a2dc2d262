/*
 * Fetches the current weather from the cloud service and stores a freshly parsed Weather for each
 * OK response. A bad response is logged and leaves the previous weather and the listeners
 * untouched. hasDataChanged always reports a change.
 */
package com.evvovio.piper.data;

import android.content.Context;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.Weather;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data set holding the current {@link Weather} loaded through {@link CloudApiService}.
 */
public class WeatherManager extends CloudRequestDataSet<Weather> implements CloudApiRequest.Callbacks, DataSet<Weather>
{
	private static final Logger logger = LoggerFactory.getLogger(WeatherManager.class);
	
	public WeatherManager(Context context, CloudApiService request, int realtimeInterval, int initialBackoffInterval)
	{
		super(request.getWeather(), realtimeInterval, initialBackoffInterval);
	}
	
	public WeatherManager(Context context, CloudApiService request)
	{
		// Uses 20 * 60000 for both intervals.
		this(context, request, 20 * 60000, 20 * 60000);
	}
	
	@Override
	public synchronized void onSuccess(ApiResponse response)
	{
		super.onSuccess(response);
		
		// A new object for each response, so a stored Weather is replaced and never edited in
		// place.
		Weather parsedResponse = new Weather();
		
		if (response.isOk())
		{
			response.handleObject(parsedResponse);
		
			setData(parsedResponse);
			
			notifyDataChanged();
		}
		else
		{
			logger.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
		}
	}
	
	@Override
	protected boolean hasDataChanged()
	{
		return true;
	}

	@Override
	public void onServiceUpdated(CloudApiService config)
	{
		setRequest(config.getWeather());
	}
}
