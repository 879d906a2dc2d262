/*
 * Keeps the current device list from a JSON array and reuses the same DeviceInfo2 instances across
 * reads, keyed by device_id_hash. readJsonArray empties the list but not the map, so addDevice can
 * find each device from the previous read and update it in place. indexDevices then rebuilds the
 * map from the new list, which drops devices that were no longer sent.
 */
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

public class DeviceInfoList implements JsonListModel, Iterable<DeviceInfo2> {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfoList.class);

    // true when the last read added a device or left one pending
    private boolean changed;

    public List<DeviceInfo2> devices;

    public Map<String, DeviceInfo2> devicesById;

    public DeviceInfoList() {
        devices = new ArrayList<DeviceInfo2>();
        devicesById = new HashMap<String, DeviceInfo2>();
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * A hash already in the map updates and keeps the cached instance, and only its pending state
     * can set changed; a new hash always sets changed. A hash repeated within one array puts the
     * same instance into devices twice.
     */
    protected void addDevice(DeviceInfo2 device) {
        DeviceInfo2 cached = getById(device.getDeviceIdHash());
        if (cached != null) {
            cached.updateFrom(device);
            changed |= cached.isPending();
            device = cached;
        } else {
            devicesById.put(device.getDeviceIdHash(), device);
            changed = true;
        }

        devices.add(device);
    }

    private void clearDevices() {
        changed = false;
        devices.clear();
    }

    public DeviceInfo2 getById(String id) {
        return devicesById.get(id);
    }

    @Override
    public void readJsonArray(JSONArray array) {
        clearDevices();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                DeviceInfo2 device = new DeviceInfo2();
                device.readJson(object);
                addDevice(device);
            } else {
                logger.error("error parsing array index {}. value: {}", i, array.opt(i));
            }
        }

        // Must run after the loop, because during the loop the map still has to hold the previous
        // read's devices for lookups.
        indexDevices();
    }

    private void indexDevices() {
        devicesById.clear();

        for (DeviceInfo2 device : devices) {
            devicesById.put(device.getDeviceIdHash(), device);
        }
    }

    @Override
    public Iterator<DeviceInfo2> iterator() {
        return devices.iterator();
    }
}
