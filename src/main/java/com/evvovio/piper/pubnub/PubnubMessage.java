/*
 * Base for outgoing messages: a subclass builds a params map and calls send, which stamps it and
 * hands the message to the manager's publish, which reads the map back through getParams.
 */
package com.evvovio.piper.pubnub;

import java.util.Map;

public class PubnubMessage
{
	private PubnubManager manager;
	private Map<String,Object> params;
	
	protected PubnubManager.OnPublishResultListener listener;


	protected PubnubMessage( PubnubManager manager, PubnubManager.OnPublishResultListener listener )
	{
		this.manager = manager;
		this.listener = listener;
	}
	
	protected void send( Map<String,Object> params )
	{
		this.params = params;
		// The caller's map is changed in place, so it must be mutable; the timestamp is
		// milliseconds as a string.
		this.params.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
		manager.publish( this, listener );
	}

	public Map<String,Object> getParams()
	{
		return params;
	}
}
