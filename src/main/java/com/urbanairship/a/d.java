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
    protected final com.urbanairship.e.c b()
    {
        return com.urbanairship.e.c.a()
            .a("connection_type", j())
            .a("connection_subtype", k())
            .a("push_id", UAirship.shared().getAnalytics().d())
            .a("metadata", UAirship.shared().getAnalytics().e())
            .a();
    }
}
