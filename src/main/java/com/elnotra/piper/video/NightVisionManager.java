/*
 * Keeps one shared cache, created when the class loads, that maps a device id hash to an integer
 * setting. Bulk loads walk the devices array and pass each entry to updateDevice. Pushed messages
 * take the same route through onUpdate whatever their command, so both paths check entries the
 * same way. Reads and writes lock on the instance, but a bulk load takes the lock once per entry,
 * so a reader can see some devices updated and others not yet.
 */
package com.elnotra.piper.video;

import com.evvovio.piper.pubnub.PubnubManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last known night vision setting of each Piper, keyed by device id hash. It is filled from
 * the account's shadow status ({"devices": [...]}) and kept current by night_vision_update
 * messages; each device entry or message carries "uuid" (the device id hash) and "night_vision".
 */
public class NightVisionManager implements PubnubManager.OnUpdateListener {
    private static final Logger LOG = LoggerFactory.getLogger(NightVisionManager.class);

    private static final NightVisionManager instance = new NightVisionManager();

    private final Map<String, Integer> settings = new HashMap<>();

    public static NightVisionManager getInstance() {
        return instance;
    }

    public void updateAllDevices(JSONObject shadowStatus) {
        // A missing or non-array "devices" member leaves the map as it is, and entries that are
        // not objects are skipped.
        JSONArray devices = shadowStatus.optJSONArray("devices");
        if (devices != null) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                if (device != null) {
                    updateDevice(device);
                }
            }
        }
    }

    /**
     * @return the new setting, or -1 when the entry names no device or no setting
     */
    public synchronized int updateDevice(JSONObject json) {
        String deviceHash = json.optString("uuid", null);
        int value = json.optInt("night_vision", -1);
        // For example {"uuid":"a1","night_vision":2} stores 2 under "a1" and returns 2. Without
        // "uuid", or with a missing, non-numeric or negative "night_vision", nothing is stored and
        // -1 comes back.
        if (deviceHash == null || value < 0) {
            return -1;
        }
        // A later value for the same device replaces the earlier one.
        settings.put(deviceHash, value);
        LOG.debug("night vision of {} is {}", deviceHash, value);
        return value;
    }

    /**
     * Null while nothing is known about the device.
     */
    public synchronized Integer getNightVision(String deviceHash) {
        return settings.get(deviceHash);
    }

    @Override
    public void onUpdate(String command, JSONObject json) {
        updateDevice(json);
    }
}
