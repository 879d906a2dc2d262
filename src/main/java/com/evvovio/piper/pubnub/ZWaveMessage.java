/*
 * Builds three command messages that share command, source "mobile_app" and target piperId, carry
 * command-specific values in a nested data map, and go out through the inherited send with the
 * constructor's listener.
 */
package com.evvovio.piper.pubnub;

import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.IrRemoteState;

import java.util.HashMap;
import java.util.Map;

public class ZWaveMessage extends PubnubMessage
{
	public ZWaveMessage( PubnubManager manager, PubnubManager.OnPublishResultListener listener )
	{
		super( manager, listener );
	}

	public void setZWaveConfig( String piperId, Device device )
	{
		Map<String, Object> params = new HashMap<>();
		params.put( "command", "zwave_set_config" );
		params.put( "source", "mobile_app" );
		params.put( "target", piperId );
		
		Map<String, Object> data = new HashMap<>();
		data.put( "sensor_id", device.getId() );
		// The device's state must be an IrRemoteState, or this cast throws ClassCastException
		// before anything is sent.
		IrRemoteState remoteState = (IrRemoteState)device.getState();
		data.put( "parameter", remoteState.getIrParameter() );
		data.put( "value", remoteState.getIrValue() );
		data.put( "size", remoteState.getIrSize() );
		params.put( "data", data );
		send( params );
	}
	
	public void setZWavePoint( String piperId, String sensorId, int pointId, String value )
	{
		Map<String, Object> params = new HashMap<>();
		params.put( "command", "zwave_set_point" );
		params.put( "source", "mobile_app" );
		params.put( "target", piperId );
		
		Map<String, Object> data = new HashMap<>();
		// sensorId is parsed so it is sent as a number, for example "12" becomes 12; a non-numeric
		// string throws NumberFormatException and nothing is sent. value stays a string.
		data.put( "sensor_id", Integer.valueOf( sensorId ) );
		data.put( "point_id", pointId );
		data.put( "value", value );
		params.put( "data", data );

		send( params );
	}
	
	public void setZWaveValue( String piperId, String sensorId, String value )
	{
		Map<String, Object> params = new HashMap<>();
		params.put( "command", "zwave_set" );
		params.put( "source", "mobile_app" );
		params.put( "target", piperId );
		
		Map<String, Object> data = new HashMap<>();
		data.put( "sensor_id", Integer.valueOf( sensorId ) );
		data.put( "value", value );
		params.put( "data", data );

		send( params );
	}
}
