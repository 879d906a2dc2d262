/*
 * Keeps one client object and one channel in step with two data sources. It rebuilds the client
 * when the publish or subscribe key changes, and moves the subscription when the channel changes.
 * Both sources report through onRefreshResult, which updates the shared fields channel, keys and
 * pubnub, then subscribes once both a client and a channel exist. Incoming JSON is routed by its
 * command field to listeners registered per command string, while publish and sendPanic send JSON
 * on the current channel and answer through OnPublishResultListener. setDataSources must run
 * before publish or sendPanic, because checkReadiness refreshes both sources.
 */
package com.evvovio.piper.pubnub;

import com.evvovio.piper.data.CloudListManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.PubNubDataSet;
import com.evvovio.piper.model.PublishSubscribeKeys;
import com.c.a.f;
import com.c.a.o;
import com.c.a.t;
import com.c.a.u;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubnubManager implements DataSetListener
{
	private static final Logger LOG = LoggerFactory.getLogger( PubnubManager.class );

	private PubNubDataSet configSource;
	private CloudListManager channelSource;
	
	private o pubnub;
	private String channel; // current pubnub channel
	private PublishSubscribeKeys keys;  // pubnub pub & sub keys
	
	/**
	 * Listeners are keyed by command string, and each key's HashSet stores a listener once however
	 * often it is added. shutdown does not clear this map, so registrations outlive a teardown.
	 */
	private Map<String,Set<OnUpdateListener>> listeners = new HashMap<>();

	public interface BooleanResultListener
	{
	}
	
	public interface OnUpdateListener
	{
		void onUpdate( String command, JSONObject json );
	}
	
	public interface OnPublishResultListener
	{
		void onPublishResult( t error, Object result );  // pubnub callbacks
	}
	
	/**
	 * Example with both sources already holding data: the config call creates the client while
	 * channel is still null, so nothing subscribes yet; the channel call then sets channel and
	 * subscribes.
	 */
	public void setDataSources( PubNubDataSet configSource, CloudListManager pubnubSource )
	{
		this.configSource = configSource;
		this.configSource.addListener( this );
		if( configSource.refreshIfNeeded() )  // process the data right away if it is already in place
		{
			onRefreshResult( configSource, DataSetListener.RefreshResult.NO_CHANGE );
		}
		this.channelSource = pubnubSource;
		this.channelSource.addListener( this );
		if( pubnubSource.refreshIfNeeded() )  // process the data right away if it is already in place
		{
			onRefreshResult( pubnubSource, DataSetListener.RefreshResult.NO_CHANGE );
		}
	}

	/**
	 * Resetting keys to null makes the next config refresh count as a change, so a later
	 * setDataSources builds a fresh client.
	 */
	public void shutdown()
	{
		if( configSource != null )
		{
			configSource.removeListener( this );
		}
		if( channelSource != null )
		{
			channelSource.removeListener( this );
		}
		
		if( pubnub != null )
		{
			pubnub.d();  // unsubscribe from all channels
			pubnub.f();  // disconnect pubnub object
		}
		pubnub = null;
		channel = null;
		keys = null;
	}
	
	/**
	 * A null listener is ignored; the same listener may be registered under several command
	 * strings and is then called for each.
	 */
	public void addUpdateListener( String requestType, OnUpdateListener listener )
	{
		if( listener != null )
		{
			Set<OnUpdateListener> set = listeners.get( requestType );
			if( set == null )
			{
				set = new HashSet<OnUpdateListener>();
				listeners.put( requestType, set );
			}
			set.add( listener );
		}
	}
	
	public void removeUpdateListeners( String requestType )
	{
		listeners.remove( requestType );
	}
	
	/**
	 * An emptied set stays in the map, and dispatch then iterates nothing.
	 */
	public void removeUpdateListener( String requestType, OnUpdateListener listener )
	{
		Set<OnUpdateListener> set = listeners.get( requestType );
		if( set != null )
		{
			set.remove( listener );
		}
	}
	
	
	/**
	 * FAILURE leaves all state as it is, but NO_CHANGE is still processed, which setDataSources
	 * relies on. A refresh that repeats the current channel or identical keys does nothing, so
	 * repeated refreshes neither resubscribe nor rebuild.
	 */
	@Override
	public void onRefreshResult( DataSet<?> source, RefreshResult result )
	{
		if( RefreshResult.FAILURE != result )
		{
			if( source == channelSource )
			{
				String newChannel = channelSource.getChannel();
				// A null channel is ignored and the old one kept. Example: going from channel
				// "first" to "second" on an existing client calls pubnub.a("first"), then
				// subscribes to "second".
				if( newChannel != null && !newChannel.equals( channel ) )
				{
					// unsubscribe from the old channel
					if( pubnub != null && channel != null )
					{
						pubnub.a( channel );
					}
					
					// replace with the new one
					channel = newChannel;

					LOG.debug( "got pubnub channel " + channel );
					subscribeIfReady();
				}
			}
			else if( source == configSource )
			{
				PublishSubscribeKeys pkeys = configSource.getData(); 
				// Both keys must be non-null; the client is replaced only when no keys are stored
				// yet or either key differs.
				if( pkeys != null 
						&& pkeys.publishKey != null && pkeys.subscribeKey != null 
						&& ( keys == null 
							|| !pkeys.publishKey.equals( keys.publishKey ) || !pkeys.subscribeKey.equals( keys.subscribeKey ) ) )
				{  // at least one key mismatch - tear down & restart
					keys = pkeys; 

					if( pubnub != null )  // our keys changed, tear down existing pubnub connection & object
					{
						pubnub.d();  // unsubscribe from all channels
						pubnub.f();  // disconnect pubnub object
					}

					LOG.debug( "creating pubnub object with keys {}, {}", pkeys.publishKey, pkeys.subscribeKey );
					// subscribeIfReady then subscribes the new client to the current channel, if
					// one is known.
					pubnub = new o( keys.publishKey, keys.subscribeKey, true );						
					
					subscribeIfReady();
				}
			}
		}
	}

	/**
	 * Callers must ensure channel and pubnub are set, which subscribeIfReady checks; exception u
	 * is logged and not rethrown into the refresh path.
	 */
	private void subscribeToChannel()
	{
		try
		{
			LOG.debug( "subscribing to channel " + channel );
			pubnub.a( channel, new f()
			{
				@Override
				public void a( String channel, Object message )
				{
					LOG.debug( "SUBSCRIBE : CONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString() );
				}
				
				@Override
				public void b( String channel, Object message )
				{
					LOG.debug( "SUBSCRIBE : DISCONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString() );
				}
				
				@Override
				public void c( String channel, Object message )
				{
					LOG.debug( "SUBSCRIBE : RECONNECT on channel:" + channel + " : " + message.getClass() + " : " + message.toString() );
				}

				@Override
				public void d( String channel, Object message )
				{
					LOG.debug( "SUBSCRIBE : " + channel + " : " + message.getClass() + " : " + message.toString() );
					if( message instanceof JSONObject )
					{
						JSONObject json = (JSONObject)message;

						String command = json.optString( "command" );  // empty if the message has no command
						dispatchCommand( command, json );
					}
				}
				
				@Override
				public void a( String channel, t error )
				{
					LOG.debug( "SUBSCRIBE : ERROR on channel " + channel + " : " + error.toString() );
				}
			});
		}
		catch( u exception )
		{
			LOG.error( exception.getMessage(), exception );
		}
	}
	
	/**
	 * level holds the message's command string. Listeners run one after another in HashSet order,
	 * which is unspecified.
	 */
	protected void dispatchCommand( String level, JSONObject json )
	{
		LOG.info( "received {} command", level );
		if( listeners.containsKey( level ) )
		{
			for( OnUpdateListener listener: listeners.get( level ) )
			{
				listener.onUpdate( level, json );
			}
		}
	}
	

	private void subscribeIfReady()
	{
		if( channel != null && pubnub != null )
		{
			subscribeToChannel();
		}
	}

	/**
	 * Both checks always run, so one call can request refreshes of both sources. It does not wait
	 * for them: it returns false and the caller drops the message rather than queuing it.
	 */
	private boolean checkReadiness()
	{
		boolean checkPubnubReadiness = true;
		if( pubnub == null )
		{
			LOG.error( "checkPubnubReadiness: mPubnub is null!" );
			configSource.refresh();
			checkPubnubReadiness = false;
		}
		if( channel == null )
		{
			LOG.error( "checkPubnubReadiness: mChannel is null!" );
			channelSource.refresh();
			checkPubnubReadiness = false;
		}
		return checkPubnubReadiness;
	}
	
	/**
	 * When not ready the listener is never called. Otherwise it gets (null, message) from the d
	 * override or (error, null) from the a override, so it must be non-null.
	 */
	public void sendPanic( final boolean panic, final OnPublishResultListener listener )
	{
		if( !checkReadiness() )
		{
			LOG.error( "sendPanic: checkPubnubReadiness failed!" );
		}
		else
		{
			Map<String,Object> params = new HashMap<>();
			params.put( "source", "mobile_app" );
			params.put( "command", panic ? "panic_on" : "panic_off" );
			JSONObject json = new JSONObject( params );
		
			pubnub.a( channel, json, new f()
				{
					@Override
					public void d( String channel, Object message )
					{
						LOG.debug( "PUBLISH : " + channel + " : " + message.getClass() + " : " + message.toString() );
						listener.onPublishResult( null, message );
					}
					
					@Override
					public void a( String channel, t error )
					{
						super.a( channel, error );
						LOG.error( "PUBLISH : ERROR on channel " + channel + " : " + error.toString() );
						listener.onPublishResult( error, null );
					}
				});
		}
	}
	
	/**
	 * Returns true only when both arguments are non-null and the message's uuid equals
	 * deviceIdHash; a missing uuid gives null from optString, and so false.
	 */
	public static boolean isDeviceMatch( final String deviceIdHash, JSONObject json )
	{
		boolean match = false;
		if( json == null )
		{
			LOG.error( "isDeviceMatch: pubnub message was null" );
		}
		else if( deviceIdHash == null )
		{
			LOG.error( "isDeviceMatch: deviceIdHash was null" );
		}
		else
		{
			String id = json.optString( "uuid", null );
			
			// single device id is specified, therefore it must match
			match = deviceIdHash.equals( id );
		}
		return match;
	}
	
	/**
	 * PubnubMessage.send fills params before calling here, so getParams is non-null on that path.
	 */
	public void publish( PubnubMessage pubnubMessage, final OnPublishResultListener listener )
	{
		if( !checkReadiness() )
		{
			LOG.error( "sendPanic: checkPubnubReadiness failed!" );
		}
		else
		{
			JSONObject json = new JSONObject( pubnubMessage.getParams() );
		
			pubnub.a( channel, json, new f()
				{
					@Override
					public void d( String channel, Object message )
					{
						LOG.debug( "PUBLISH : " + channel + " : " + message.getClass() + " : " + message.toString() );
						listener.onPublishResult( null, message );
					}
					
					@Override
					public void a( String channel, t error )
					{
						super.a( channel, error );
						LOG.error( "PUBLISH : ERROR on channel " + channel + " : " + error.toString() );
						listener.onPublishResult( error, null );
					}
				});
		}
	}
}
