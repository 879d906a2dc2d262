/*
 * Keeps a DeviceInfoList from the cloud stills request up to date and owns a ThumbnailCache built
 * around this data set. Each success parses into the same list object, which getStills creates on
 * first use. Listeners are notified even when the response is not OK, and release also clears the
 * cached thumbnails.
 */
package com.evvovio.piper.data;

import android.content.Context;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.DeviceInfoList;
import com.evvovio.piper.util.ThumbnailCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data set holding the {@link DeviceInfoList} loaded through {@link CloudApiService}.
 */
public class SystemStatusManager extends CloudRequestDataSet<DeviceInfoList> implements CloudApiRequest.Callbacks, DataSet<DeviceInfoList>
{
	private static final Logger logger = LoggerFactory.getLogger(SystemStatusManager.class);
	
	private ThumbnailCache thumbnailCache;
	private CloudApiService cloudService;
	
	public SystemStatusManager(Context context, CloudApiService cloudService, int realtimeInterval, int initialBackoffInterval)
	{
		super(cloudService.getStills(), realtimeInterval, initialBackoffInterval);
		
		this.cloudService = cloudService;
		thumbnailCache = new ThumbnailCache(context, this);
	}
	
	public SystemStatusManager(Context context, CloudApiService cloudService)
	{
		// Passes 10 * 60000 and 5 * 60000 as the realtime and initial backoff intervals.
		this(context, cloudService, 10 * 60000, 5 * 60000);
	}
	
	@Override
	public synchronized void onSuccess(ApiResponse response)
	{
		super.onSuccess(response);
		
		// Fetched before the OK check, so an empty list is stored even when the first response
		// fails.
		final DeviceInfoList list = getStills();
		
		if (response.isOk())
		{
			response.handleArray(list);
		}
		
		notifyDataChanged();
	}
	
	public DeviceInfoList getStills()
	{
		if (getData() == null)
			setData(new DeviceInfoList());
		
		return getData();
	}
	
	@Override
	protected boolean hasDataChanged()
	{
		// False while no list is stored; an empty list counts as changed.
		return getData() != null && (getData().isChanged() || getData().isEmpty());
	}
	
	@Override
	public void release()
	{
		super.release();
		
		thumbnailCache.clearThumbnails();
	}

	@Override
	public void onServiceUpdated(CloudApiService config)
	{
		setRequest(config.getStills());
	}
}
