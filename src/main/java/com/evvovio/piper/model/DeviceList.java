package com.evvovio.piper.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to represent the list of devices registered by an account. It refers to a
 * list of {@link Device2}
 */

public class DeviceList implements JsonListModel, Iterable<Device2> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceList.class);

    public List<Device2> devices;
    public Map<String, Device2> devicesByHash;
    private boolean loaded;

    /**
     * Default constructor (assigns container members)
     */
    public DeviceList() {
        devices = new ArrayList<Device2>();
        devicesByHash = new HashMap<String, Device2>();
    }

    /**
     * @return whether the list contains no devices
     */
    public boolean isEmpty() {
        return devices.isEmpty();
    }

    /**
     * @return the number of devices in this list (i.e. the number of devices the user has)
     */
    public int size() {
        return devices.size();
    }

    /**
     * @return whether or not this list has been loaded yet (is set when the first device is added
     * to the list)
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Adds a device to the device list
     *
     * @param device the device to add
     */
    public void addDevice(Device2 device) {
        // Loaded means a device has been added at least once since the last clear, not that the
        // server responded. An empty server array leaves the list unloaded.
        loaded = true;
        // add to the map using the device ID hash as the key
        devicesByHash.put(device.getDeviceIdHash(), device);
        devices.add(device);
    }

    /**
     * Resets the list and marks it as not loaded
     */
    public void clear() {
        loaded = false;
        devices.clear();
        devicesByHash.clear();
    }

    /**
     * Retrieves a particular device from the list based on the device hash ID
     *
     * @param deviceIdHash hash of the device to retrieve
     * @return the device corresponding to the provided hash ID, or null if no such device is found
     */
    public Device2 getDevice(String deviceIdHash) {
        return devicesByHash.get(deviceIdHash);
    }

    /**
     * Loads a list of devices.
     */
    @Override
    public void readJsonArray(JSONArray jsonArray) {
        // Replaces the previous contents entirely rather than merging.
        clear();
        JSONObject json;
        Device2 device;

        for (int i = 0; i < jsonArray.length(); i++) {
            json = jsonArray.optJSONObject(i);
            if (json != null) {
                device = new Device2();
                device.readJson(json);
                addDevice(device);
            } else {
                LOG.error("error parsing array index {}. value: {}", i, jsonArray.opt(i));
            }
        }
    }

    public List<Device2> copyDevices() {
        // A shallow copy: callers can change the list freely, but the Device2 objects are shared.
        return new ArrayList<>(devices);
    }

    @Override
    public Iterator<Device2> iterator() {
        return devices.iterator();
    }

    public void removeDevice(Device2 device) {
        // Both the list and devicesByHash are updated; getDevice looks up devicesByHash.
        if (devices.remove(device)) {
            devicesByHash.remove(device.getDeviceIdHash());
        }
    }
}
