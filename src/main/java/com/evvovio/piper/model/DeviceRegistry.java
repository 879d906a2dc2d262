/*
 * Keeps the devices read from a JSON array, keyed by Z-Wave node id, in a display order that is
 * saved per user in SharedPreferences. readJsonArray clears the devices and passes each parsed one
 * to putDevice, which marks its node as seen and appends new nodes to the order. It then drops
 * unseen nodes from the order, saves the order and rebuilds the capped device list from it. The
 * preference key depends on the user id given to setUserId. updateDevice applies single updates
 * between loads.
 */
package com.evvovio.piper.model;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRegistry implements JsonListModel {
	private static final Logger log = LoggerFactory.getLogger(DeviceRegistry.class);

	private final List<Device> devices;
	/**
	 * Node ids in display order. clearAll keeps it; only setUserId and pruneUnseen shrink it.
	 */
	private final List<Integer> order;
	/**
	 * Maps a node id to whether it appeared in the current load: putDevice sets true and resetSeen
	 * sets false.
	 */
	private final SparseArray<Boolean> seen;

	private int maxSize;
	private boolean changed;
	private boolean hasAutomation;
	private SparseArray<Device> devicesById;
	private SharedPreferences prefs;
	private String userId;

	public DeviceRegistry(int maxSize, SharedPreferences prefs) {
		this.maxSize = maxSize;
		changed = false;
		devicesById = new SparseArray<>();
		devices = new ArrayList<>();
		order = new ArrayList<>();
		seen = new SparseArray<>();
		this.prefs = prefs;
		userId = "";
	}

	public Device getById(int deviceId) {
		return devicesById.get(deviceId);
	}

	public boolean isEmpty() {
		return devices.isEmpty();
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	public List<Device> getDevices() {
		return devices;
	}

	public void resetState() {
		devices.clear();
		setChanged(false);
		hasAutomation = false;
	}

	/**
	 * Emptying the id lookup means readJsonArray adds every device as new, so putDevice merges
	 * only when a node id repeats within one array.
	 */
	public void clearAll() {
		resetState();
		devicesById.clear();
	}

	public boolean hasRoom() {
		return devices.size() < maxSize;
	}

	public void putDevice(Device device) {
		Device existing = devicesById.get(device.getZwaveNodeId());
		if (existing != null) {
			existing.copyFrom(device);
			// Changes are reset on the stored device and folded into the registry flag.
			if (existing.hasChanged()) {
				existing.resetChanges();
				setChanged(true);
			}
		} else {
			devicesById.append(device.getZwaveNodeId(), device);
			setChanged(true);
			existing = device;
		}

		if (existing.getState().hasControls()) {
			this.hasAutomation = true;
		}

		// New node ids go to the end of the order, and ids already known keep their position.
		if (seen.get(device.getZwaveNodeId()) == null) {
			order.add(device.getZwaveNodeId());
		}
	    seen.put(device.getZwaveNodeId(), true);
	}

	@Override
	public void readJsonArray(JSONArray deviceArray) {
		clearAll();
		for (int i = 0; i < deviceArray.length(); ++i) {
			Device serverDevice = new Device();
			if (deviceArray.optJSONObject(i) != null) {
				serverDevice.readJson(deviceArray.optJSONObject(i));
				putDevice(serverDevice);
			} else {
				log.error("error parsing array index {}. value: {}", i, deviceArray.opt(i));
			}
		}

		pruneUnseen();
		persistOrder();
		rebuildDevices();
	}

	public void pruneUnseen() {
		Iterator<Integer> i = order.iterator();
		while (i.hasNext()) {
			int id = i.next();
			boolean idSeen = seen.get(id);
			// Ids in the order that were not seen in this load are removed, so an order of [3,5,9]
			// with only 3 and 9 in the array becomes [3,9].
			if (!idSeen) {
				i.remove();
				seen.remove(id);
			}
		}

		// Clearing the marks prepares the seen map for the next load.
		resetSeen();
	}

	private void resetSeen() {
		for (int i = 0; i < seen.size(); ++i) {
			int key = seen.keyAt(i);
			seen.put(key, false);
		}
	}

	public void rebuildDevices() {
		devices.clear();
		for (int id : order) {
			Device dev = getById(id);
			// Devices are added in saved order until maxSize is reached, and ids with no device
			// are skipped.
			if (dev != null && hasRoom()) {
				devices.add(dev);
			}
		}
	}

	/**
	 * Appends matches to the given list, or to a new one when null, and returns it. Only devices
	 * in the capped list are checked.
	 */
	public List<Device> filterDevices(Set<Integer> typesToMatch, List<Device> results) {
		if (results == null) {
			results = new ArrayList<>();
		}

		for (Device dev : this.devices) {
			if (typesToMatch.contains(dev.getStateType())) {
				results.add(dev);
			}
		}

		return results;
	}

	public void updateDevice(int zwaveNodeId, JSONObject json) {
		Device found = getById(zwaveNodeId);
		if (found != null) {
			found.applyUpdate(json);
			// Applying an update ends the pending window, so the next copyFrom may overwrite the
			// state again.
			found.setPending(false);
			if (found.hasChanged()) {
				found.resetChanges();
				setChanged(true);
			}
		}
	}

	public void persistOrder() {
		writeOrder(this.order);
	}

	private synchronized void writeOrder(List<Integer> ids) {
		JSONArray arr = new JSONArray();
		for (int id : ids) {
			arr.put(id);
		}

		writePrefs(arr);
	}

	private void writePrefs(JSONArray arr) {
		// apply() commits the edit to memory and writes it to disk in the background.
		prefs.edit().putString(getPrefKey(), arr.toString()).apply();
	}

	private String getPrefKey() {
		return "PREF_KEY_REORDERED_NODES" + userId;
	}

	public List<Integer> getOrder() {
		return order;
	}

	public void setUserId(String newId) {
		if (newId != null && !this.userId.equals(newId)) {
			order.clear();
			seen.clear();
			this.userId = newId;
			// A user with no saved order gets an empty array stored. Otherwise the saved ids are
			// loaded, each marked unseen, and entries that are not integers are skipped.
			if (prefs.getString(getPrefKey(), null) == null) {
				prefs.edit().putString(getPrefKey(), new JSONArray().toString()).apply();
			} else {
				JSONArray arr = readOrder();
				for (int i = 0; i < arr.length(); ++i) {
					try {
						int id = arr.getInt(i);
						order.add(id);
						seen.put(id, false);
					} catch (JSONException e) {
						continue;
					}
				}
			}

		}
	}

	private JSONArray readOrder() {
		String jsonStr = prefs.getString(getPrefKey(), null);
		JSONArray ret;

		try {
			ret = new JSONArray(jsonStr);
		} catch (JSONException e) {
			// A malformed saved string yields an empty order.
			ret = new JSONArray();
		}

		return ret;
	}
}
