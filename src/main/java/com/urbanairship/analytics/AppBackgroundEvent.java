/*
 * Analytics event for the app moving to the background. Its timestamp goes to Event, and its data
 * holds the connection type and subtype plus the conversion send id and metadata, read from the
 * shared Analytics at the time the data is built.
 */
package com.urbanairship.analytics;

import com.urbanairship.UAirship;

class AppBackgroundEvent extends Event
{
    AppBackgroundEvent(final long timeOfEvent)
    {
        super(timeOfEvent);
    }

    @Override
    public final String getType()
    {
        return "app_background";
    }

    @Override
    protected final com.urbanairship.json.JsonMap getEventData()
    {
        return com.urbanairship.json.JsonMap.newBuilder()
            .put("connection_type", getConnectionType())
            .put("connection_subtype", getConnectionSubType())
            .put("push_id", UAirship.shared().getAnalytics().getConversionSendId())
            .put("metadata", UAirship.shared().getAnalytics().getConversionMetadata())
            .build();
    }
}
