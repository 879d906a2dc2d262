/*
 * Tracks light settings with a changed flag: each setter sets it only when the new value differs,
 * readJson writes fields directly and clears it, and copyFrom goes through the setters so it
 * reports whether anything was actually copied over. toJson emits the same four keys that readJson
 * reads.
 */
package com.evvovio.piper.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LightSettings implements JsonModel {
    private boolean enabled;
    private int threshold;
    private boolean timeoutEnabled;
    private int timeout;
    private boolean changed;

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        // Like the other setters, an equal value leaves the flag as it was, so changed turns true
        // only on a real difference and never back to false here.
        if(this.timeoutEnabled != timeoutEnabled) {
            setChanged(true);
            this.timeoutEnabled = timeoutEnabled;
        }
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        if(this.threshold != threshold) {
            setChanged(true);
            this.threshold = threshold;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if(this.enabled != enabled) {
            setChanged(true);
            this.enabled = enabled;
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        if(this.timeout != timeout) {
            setChanged(true);
            this.timeout = timeout;
        }
    }

    @Override
    public void readJson(JSONObject jsonRoot) {
        // A null object, e.g. an absent controls entry, leaves every field and the changed flag
        // untouched; absent keys inside it read as false or 0.
        if(jsonRoot != null) {
            setChanged(false);
            this.enabled = jsonRoot.optBoolean("enabled");
            this.timeoutEnabled = jsonRoot.optBoolean("timeoutenabled");
            this.timeout = jsonRoot.optInt("timeout");
            this.threshold = jsonRoot.optInt("threshold");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("enabled", isEnabled());
        root.put("threshold", getThreshold());
        root.put("timeoutenabled", isTimeoutEnabled());
        root.put("timeout", getTimeout());
        return root;
    }

    public void copyFrom(LightSettings other) {
        //checked setters are used here.
        this.setEnabled(other.isEnabled());
        this.setThreshold(other.getThreshold());
        this.setTimeoutEnabled(other.isTimeoutEnabled());
        // copyFrom never clears changed first, so a flag already set stays set even when other
        // matches this object.
        this.setTimeout(other.timeout);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        setChanged(false);
    }
}
