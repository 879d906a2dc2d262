/*
 * Parses one status entry with optional app config, device and heartbeat sections into
 * sub-objects. Each readJson call updates an existing sub-object in place when its key is present,
 * and sets it to null when the key is absent, so the has* checks reflect the latest parse.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class DeviceStatus implements JsonModel {
    private Device2 device = null;
    private Heartbeat heartbeat = null;
    private AccessoriesConfig appConfig = null;

    @Override
    public void readJson(JSONObject json) {
        // Holds each section in turn; the assignment inside each condition both fetches the
        // section and tests it for null.
        JSONObject __s;

        if ((__s = json.optJSONObject("app_config")) != null) {
            if (appConfig == null) {
                appConfig = AccessoriesConfig.getInstance();
            }
            appConfig.readJson(__s);
        } else {
            appConfig = null;
        }

        if ((__s = json.optJSONObject("device")) != null) {
            if (device == null) {
                device = new Device2();
            }
            device.readJson(__s);
        } else {
            device = null;
        }

        if ((__s = json.optJSONObject("heartbeat")) != null) {
            if (heartbeat == null) {
                heartbeat = new Heartbeat();
            }
            heartbeat.readJson(__s);
        } else {
            heartbeat = null;
        }
    }

    /**
     * Returns the device's id hash, which DeviceStatusList uses as its lookup key, or null when no
     * device section was read.
     */
    public String getDeviceId() {
        return (device == null) ? null : device.getDeviceIdHash();
    }

    public Device2 getDevice() {
        return device;
    }

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }

    public boolean hasDevice() {
        return device != null;
    }

    public boolean hasHeartbeat() {
        return heartbeat != null;
    }
}
