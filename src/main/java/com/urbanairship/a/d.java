package com.urbanairship.a;

import com.urbanairship.UAirship;

class d extends i
{
    d(final long timeOfEvent)
    {
        super(timeOfEvent);
    }

    @Override
    public final String a()
    {
        return "app_background";
    }

    @Override
    protected final com.urbanairship.json.JsonMap b()
    {
        return com.urbanairship.json.JsonMap.newBuilder()
            .put("connection_type", j())
            .put("connection_subtype", k())
            .put("push_id", UAirship.shared().getAnalytics().d())
            .put("metadata", UAirship.shared().getAnalytics().e())
            .build();
    }
}
