/*
 * Holds one parsed events-summary record: counts of events, recordings, unread and pending-media
 * items, the latest event id, and the embedded latest event.
 */
package com.elnotra.piper.events;

import com.evvovio.piper.model.Event;
import com.evvovio.piper.model.JsonModel;

import org.json.JSONObject;

public class EventsSummary implements JsonModel
{
	private Event event;
	private int total;
	private int totalRecordings;
	private int unread;
	private int mediaPending;
	private int latestEventId;
	
	/**
	 * Order is latest id, total, pending media, unread; for example 42, 10, 1, 3 gives
	 * "42,10,1,3".
	 */
	public String describe()
	{
		return this.latestEventId + "," + this.total + "," + this.mediaPending + "," +this.unread;
	}

	@Override
	public void readJson(JSONObject json)
	{
		// An Event is always created, so getEvent never returns null; missing count keys read as 0
		// through optInt.
		this.event = new Event();
		JSONObject eventSummary = json.optJSONObject("event");
		if (eventSummary != null)
		{
			this.event.readJson(eventSummary);	
		} 
		this.total = json.optInt("total");
		this.totalRecordings = json.optInt("total_recordings");
		this.unread = json.optInt("unread");
		this.mediaPending = json.optInt("media_pending");
		this.latestEventId = json.optInt("latest_event_id");
	}

	public Event getEvent()
	{
		return this.event;
	}
	
	public int getTotal()
	{
		return this.total;
	}
	
	public int getUnread()
	{
		return this.unread;
	}
	
	public int getTotalRecordings()
	{
		return this.totalRecordings;
	}
}
