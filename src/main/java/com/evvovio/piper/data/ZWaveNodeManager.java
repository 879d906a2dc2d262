/*
 * Holds the device's Z-Wave nodes in a DeviceRegistry and keeps it current from node responses,
 * node sections passed in through applyResponse, and realtime updates via onUpdate. Its own
 * responses and the realtime updates are applied through a Handler on the thread that built the
 * manager. Switch and value commands mark a node pending and time the round trip until an update
 * for that node id arrives. Changes go through notifyChanged, which notifies listeners and
 * refreshes the rules data set only when asked to and the registry reports a change.
 */
package com.evvovio.piper.data;

import android.content.SharedPreferences;
import android.os.Handler;

import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.logging.PerformanceTimer;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.DeviceRegistry;
import com.evvovio.piper.model.DeviceState;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.ui.adapters.SimpleItemTouchHelperCallback;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data set holding the Z-Wave nodes of the device.
 */
public class ZWaveNodeManager extends DeviceRequestDataSet<List<Device>> implements DeviceApiRequest.Callbacks, DataSet<List<Device>>, PubnubManager.OnUpdateListener, SimpleItemTouchHelperCallback.ReorderableList
{
	private static final Logger logger = LoggerFactory.getLogger(ZWaveNodeManager.class);

	private final DataSet<?> rulesDataSet;
	private final DeviceRegistry nodeList;
	private final DeviceRequestFactory deviceApi;
	private Handler handler;

	private PerformanceTimer nodeUpdateTimer;
	
	public ZWaveNodeManager(DeviceRequestFactory request, DataSet<?> rulesDataSet, SharedPreferences prefs)
	{
		super(request.getNodes(), 300 * 1000);
		
		this.deviceApi = request;
		
		nodeList = new DeviceRegistry(232, prefs);
		// The no-argument Handler binds to the constructing thread's Looper, so the manager must
		// be built on a thread that has one, and posted work runs there.
		handler = new Handler();
		nodeUpdateTimer = new PerformanceTimer(logger);
		this.rulesDataSet = rulesDataSet;
	}
	
	@Override
	public synchronized void onSuccess(final DeviceResponse response)
	{
		super.onSuccess(response);
		
		// The response is applied on the handler's thread rather than the caller's.
		handler.post(new Runnable() {

			public void run() {

				if (response.isOk())
				{
					applyResponse(response, null);
				}
				else
				{
					logger.error("onDeviceApiRequestSuccess, bad response: {}", response.getResultMessage());
					
					onRefreshFailure();
				}
			}
		});
	}
	
	@Override
	protected boolean hasDataChanged()
	{
		// Reading the flag clears it: with a non-empty, changed list the first call returns true
		// and a second call returns false; an empty list reports true every time.
		boolean changed = nodeList.isChanged() || nodeList.isEmpty();
		nodeList.setChanged(false);
		return changed;
	}
	
	public DeviceRegistry getNodes()
	{
		return nodeList;
	}
	
	public Device getNodeById(int nodeId)
	{
		return nodeList != null ? nodeList.getById(nodeId) : null;
	}
	
	/**
	 * Copies the given node into the stored node with the same id and posts it to the device.
	 */
	public void updateNode(Device device, DeviceApiRequest.Callbacks callbacks)
	{
		if (device != null)
		{
			device.setAvailable(true);
			
			Device existingDevice = nodeList.getById(device.getZwaveNodeId());
			
			// The stored node takes the given values only when it is a different object; the given
			// device, not the stored one, is what gets posted.
			if (existingDevice != null && device != existingDevice)
				existingDevice.copyFrom(device);

			deviceApi.postNodes(device, callbacks).execute();
		}
	}

	public synchronized void addNode(Device newNode)
	{
		getNodes().putDevice(newNode);
		notifyChanged(true);
	}

	
	public synchronized void setNodeOn(Device device, boolean isOn, final DeviceApiRequest.Callbacks callbacks)
	{
		// A node with a command in flight ignores further commands, and pending is set before the
		// request, so rapid repeats are dropped.
		if (device.isPending())
		{
			logger.info("ignoring setNodeOn({}) for {}: update in progress", isOn, device);
			return;
		}
		
		// The timer started here is finished in onUpdate when an update for the same node id
		// arrives.
		nodeUpdateTimer.startFormatted("ZWaveNodeUpdateTime.%s#%d", LogConfigurator.getMdcTransport(), device.getZwaveNodeId());
		
		device.setPending(true);

		deviceApi.setNodeSwitch(device, isOn, callbacks).execute();
	}
	
	public synchronized void forceRemoveNode(Device device, final DeviceApiRequest.Callbacks callbacks)
	{
		deviceApi.forceRemoveNode(device, callbacks).execute();
	}
	
	@Override
	public synchronized void reset()
	{
		super.reset();
		
		// The registry is emptied after the base reset.
		nodeList.clearAll();
	}

	@Override
	public void onUpdate(String type, final JSONObject update)
	{
		handler.post(new Runnable() {

			public void run()
			{
				JSONObject data = update.optJSONObject("data");
				
				if (data != null)
				{
					// optInt reads a missing id as 0, so updates without a node id are dropped
					// just like those without a data object.
					final int id = data.optInt("zwavenodeid");
					
					if (id != 0)
					{
						nodeList.updateDevice(id, data);

						// Finishes the timer that setNodeOn or setNodeValue started for this id.
						nodeUpdateTimer.finishFormatted("ZWaveNodeUpdateTime.%s#%d", LogConfigurator.getMdcTransport(), id);
						
						notifyChanged(true);
					}
				}
			}
		});
	}

	public void setNodeValue(Device node, final int value, final DeviceApiRequest.Callbacks callbacks) {

		if (node.isPending())
		{
			logger.info("ignoring setNodeValue({}) for {}: update in progress", value, node);
			return;
		}

		nodeUpdateTimer.startFormatted("ZWaveNodeUpdateTime.%s#%d", LogConfigurator.getMdcTransport(), node.getZwaveNodeId());

		node.setPending(true);
		
		deviceApi.setNodeValue(node, value, callbacks).execute();
	}

	public void applyResponse(DeviceResponse response, String key) {

		response.handleArray(key, nodeList);

		// The registry's device list becomes the stored data after parsing.
		setData(nodeList.getDevices());
		
		// Only a standalone response (no key) refreshes the rules data set
		notifyChanged(key == null);
	}
	
	/**
	 * With sendUpdate false the change flag is still read and cleared, so a later
	 * notifyChanged(true) won't refresh the rules for that earlier change.
	 */
	protected void notifyChanged(boolean sendUpdate)
	{
		super.notifyDataChanged();

		// The rules are only refreshed when sendUpdate is set and the list changed; hasDataChanged
		// also clears the change flag.
		if (hasDataChanged() && sendUpdate)
			rulesDataSet.refresh();
	}
	
	/**
	 * Merges the given node's state into the stored node and posts that node if its state changed.
	 */
	public DeviceApiRequest syncNodeState(Device device, DeviceApiRequest.Callbacks callbacks)
	{
		// Stays null, meaning nothing was posted, when the device is null, has no stored match, is
		// the stored object itself, or the merge left no change.
		DeviceApiRequest request = null;
		if (device != null)
		{
			device.setAvailable(true);
			Device existingDevice = nodeList.getById(device.getZwaveNodeId());
			if (existingDevice != null && device != existingDevice)
			{
				DeviceState state = existingDevice.getState();
				state.mergeFrom(device.getState());
				// only post if there is a change
				if (state.hasChanged())
				{
					// Change tracking is reset before the request goes out, and it is the stored
					// node that is posted, not the given one.
					state.resetChanges();
					request = deviceApi.postNodes(existingDevice, callbacks);
					request.execute();
				}

			}
		}
		return request;
	}

	/**
	 * After a reorder, rebuilds and persists the order, notifying without refreshing the rules
	 * data set.
	 */
	@Override
	public void onListChanged()
	{
		if (nodeList != null)
		{
			// The change flag set here is consumed by the notifyChanged(false) below, so a reorder
			// updates listeners without leaving a pending change for a later rules refresh.
			nodeList.rebuildDevices();
			nodeList.setChanged(true);
			nodeList.persistOrder();
			notifyChanged(false);
		}
	}
}
