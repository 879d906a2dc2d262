/*
 * Holds a device's id, name, enabled flag, zwaveNodeId, type and subtype as read from server JSON;
 * toJson writes back only name, id and the enabled flag. Equality and hashing cover all six
 * fields, and getDisplayName falls back to a type-based default name when no name is set.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.util.JsonUtils;
import com.evvovio.piper.util.StringFormatter;

import org.json.JSONException;
import org.json.JSONObject;

// represents data about a device.
public class DeviceInfo implements JsonModel {
    private int type;
    private String name;
    private int id;
    private int zwaveNodeId;
    private boolean enabled;
    private int subtype;

    public DeviceInfo() {
    }

    public DeviceInfo(DeviceInfo other) {
        this();
        copyFrom(other);
    }

    @Override
    public void readJson(JSONObject json) {
        // optString returns an empty string when "name" is absent, which getDisplayName treats the
        // same as having no name.
        setName(json.optString("name"));
        setId(json.optInt("id"));
        setEnabled(JsonUtils.getBooleanFlag(json, "enabled"));
        // Missing node id, type and subtype default to 0.
        setZwaveNodeId(json.optInt("zwavenodeid", 0));
        setType(json.optInt("type", 0));
        setSubtype(json.optInt("subtype", 0));
    }

    /**
     * type, subtype and zwaveNodeId are left out, so a readJson of this output would reset them to
     * 0.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("name", getName());
        root.put("id", getId());
        JsonUtils.putBooleanFlag(root, "enabled", isEnabled());
        return root;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void copyFrom(DeviceInfo other) {
        this.id = other.id;
        this.enabled = other.enabled;
        this.name = other.name;
        this.type = other.type;
        this.zwaveNodeId = other.zwaveNodeId;
        this.setSubtype(other.getSubtype());
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getZwaveNodeId() {
        return zwaveNodeId;
    }

    public void setZwaveNodeId(int zwaveNodeId) {
        this.zwaveNodeId = zwaveNodeId;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public String getDisplayName(StringFormatter stringFormatter) {
        String displayName;

        // Example: a device with name "" and zwaveNodeId 5 takes its type's default name resource
        // and formats it with 5 as the argument.
        if(getName() != null && getName().length() > 0) {
            displayName = getName();
        }
        else {
            int resId = Device.getDefaultNameResource(this.type);
            displayName = stringFormatter.format(resId, getZwaveNodeId());
        }

        return displayName;
    }

    public int getSubtype() {
        return subtype;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain DeviceInfo.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (id != that.id) return false;
        if (enabled != that.enabled) return false;
        if (type != that.type) return false;
        if (zwaveNodeId != that.zwaveNodeId) return false;
        if (subtype != that.subtype) return false;
        // Null-safe name comparison: two null names are equal, and a null name never equals a
        // non-null one.
        return !(name != null ? !name.equals(that.name) : that.name != null);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual multiply-by-31 scheme, so equal
        // objects hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + type;
        result = 31 * result + zwaveNodeId;
        result = 31 * result + subtype;
        return result;
    }
}
