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
 * This class is used to represent a list of device statuses. It refers to a
 * list of {@link DeviceStatus}
 */

public class DeviceStatusList implements JsonListModel, Iterable<DeviceStatus> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceStatusList.class);

    public List<DeviceStatus> statuses;
    public Map<String, DeviceStatus> statusesByDeviceId;

    /**
     * Default constructor (assigns container members)
     */
    public DeviceStatusList() {
        statuses = new ArrayList<DeviceStatus>();
        statusesByDeviceId = new HashMap<String, DeviceStatus>();
    }

    /**
     * @return whether the list contains no statuses
     */
    public boolean isEmpty() {
        return statuses.isEmpty();
    }

    /**
     * Adds a status to the list
     *
     * @param status the status to add
     */
    protected void addStatus(DeviceStatus status) {
        statuses.add(status);
        // The map is keyed by the ID hash. Statuses without a device all go in under the null key,
        // each replacing the last, while every one stays in the list.
        statusesByDeviceId.put(status.getDeviceId(), status);
    }

    /**
     * Retrieves a particular status from the list based on the device hash ID
     *
     * @param deviceId hash of the device to retrieve
     * @return the status corresponding to the provided hash ID, or null if no such status is found
     */
    public DeviceStatus getStatus(String deviceId) {
        return statusesByDeviceId.get(deviceId);
    }

    /**
     * Loads a list of device statuses.
     */
    @Override
    public void readJsonArray(JSONArray jsonArray) {
        JSONObject json;
        DeviceStatus status;
        for (int i = 0; i < jsonArray.length(); i++) {
            json = jsonArray.optJSONObject(i);
            if (json != null) {
                status = new DeviceStatus();
                status.readJson(json);
                addStatus(status);
            } else {
                // Entries that are not objects are skipped after logging.
                LOG.error("error parsing array index {}", i);
            }
        }
    }

    /**
     * @return the id hash of the family's default device, or null when no device is marked default
     */
    public String getDefaultDeviceId() {
        for (DeviceStatus status : statuses) {
            if (status.hasDevice() && status.getDevice().isDefaultDevice()) {
                return status.getDeviceId();
            }
        }
        return null;
    }

    public List<DeviceStatus> copyStatuses() {
        // A shallow copy; the DeviceStatus objects are shared.
        return new ArrayList<>(statuses);
    }

    @Override
    public Iterator<DeviceStatus> iterator() {
        return statuses.iterator();
    }
}
