/*
 * Describes one device as listed by the server, plus two flags that track whether the app still
 * has to act on it. readJson marks each freshly parsed device pending. updateFrom merges a newer
 * copy into a kept instance and decides pending from the modification time and the updated flag.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

public class DeviceInfo2 implements JsonModel {
    private String deviceId;
    private String deviceIdHash;
    private String name;
    private String deviceType;
    private String url;
    private int mtime;
    private boolean updated;
    private boolean pending;

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMtime() {
        return mtime;
    }

    public void setMtime(int mtime) {
        this.mtime = mtime;
    }

    @Override
    public void readJson(JSONObject object) {
        this.deviceId = object.optString("device_id");
        this.deviceIdHash = object.optString("device_id_hash");
        this.name = object.optString("name");
        this.deviceType = object.optString("device_type");
        this.url = object.optString("url");
        this.mtime = object.optInt("mtime");
        setPending(true);
    }

    /**
     * Name, type and url are copied unconditionally. Pending becomes true only when other's mtime
     * is newer and this device is not flagged updated. Example: stored mtime 100, other 120 and
     * updated false give pending true; other 100, or updated true, give pending false. The mtime
     * comparison must run before setMtime, and updated is cleared only after it has been read.
     */
    public void updateFrom(DeviceInfo2 other) {
        setName(other.getName());
        setDeviceType(other.getDeviceType());
        setUrl(other.getUrl());

        if (other.getMtime() > mtime && !isUpdated()) {
            setPending(true);
        } else {
            setPending(false);
        }

        setUpdated(false);
        setMtime(other.getMtime());
    }

    @Override
    public String toString() {
        return getName();
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isUpdated() {
        return updated;
    }
}
