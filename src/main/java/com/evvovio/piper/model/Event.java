/*
 * Models one entry of the events feed: readJson fills it from server JSON, turning the on_tap,
 * event_type and sensor_type strings into enums, and the icon and color getters derive display
 * resources from those enums. The color is picked from the icon, so getColorRes depends on
 * getIconRes, which in turn consults the sensor type and subtype. A dirty flag is cleared by each
 * readJson and set only when a setter called with skipDirty false changes an enum value; updated,
 * dirty and selected are local flags that no JSON sets.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.R;
import com.evvovio.piper.util.JsonUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents a single entry from the Piper Events feed.
 */
public class Event implements JsonModel {
    public enum EventType {
        panic_activated,
        panic_deactivated,
        piper_on_battery,
        piper_battery_low,
        piper_off_battery,
        piper_back_online,
        piper_update_reboot,
        piper_update_complete,
        piper_update_process,
        media_recorded,
        sensor_triggered,
        zwave_battery_level,
        piper_reconnected,
        piper_disconnected,
        weather,
        device_setup_env,
        unknown
    }

    public enum OnTapAction {
        open_cvr_playback,
        open_detail,
        open_timeline,
        none,
        unknown
    }

    private int eventId;
    private int mediaId;
    private boolean mediaIsVideo;
    private boolean mediaUploadPending;
    private Long stamp; // epoch seconds!
    private Long deviceTimestamp;
    private String mode;
    private String title;
    private String description;
    private String extendedDescription;
    private boolean read;
    private boolean deleted;
    private boolean recordingDeleted;

    private OnTapAction onTapAction;
    private String onTap;
    private String deviceIdHash;
    private EventType eventType;
    private String eventTypeName;
    private SensorType sensorType;
    private String sensorTypeName;
    private Media media;

    private int sensorSubtype;

    // local only
    private boolean updated;
    private boolean dirty;
    private boolean selected;

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void readJson(JSONObject json) {
        // Cleared here because the setters below are called with skipDirty true and never touch
        // the flag, so a freshly read event starts clean.
        setDirty(false);
        this.eventId = json.optInt("event_id");
        this.mediaId = json.optInt("media_id");
        this.mediaIsVideo = JsonUtils.getBooleanFlag(json, "media_is_video");
        this.mediaUploadPending = JsonUtils.getBooleanFlag(json, "media_upload_pending");
        this.stamp = JsonUtils.getLongOrNull(json, "stamp_bigint");
        this.deviceTimestamp = JsonUtils.getLongOrNull(json, "device_timestamp_bigint");
        this.mode = json.optString("mode");
        this.title = json.optString("title");
        this.description = json.optString("description");
        // Only assigned when the key is present and not JSON null, so re-reading into the same
        // object otherwise keeps the previous extended description.
        if(!json.isNull("extended_description")) {
            this.extendedDescription = json.optString("extended_description");
        }
        this.read = JsonUtils.getBooleanFlag(json, "read");
        this.deleted = JsonUtils.getBooleanFlag(json, "deleted");
        this.recordingDeleted = JsonUtils.getBooleanFlag(json, "recording_deleted");

        // Media is replaced only when a "media" object is present; setMedia also points the new
        // Media back at this event.
        JSONObject mediaJson = json.optJSONObject("media");
        if(mediaJson != null) {
            Media media = new Media();
            media.readJson(mediaJson);
            setMedia(media);
        }

        String on_tap = json.optString("on_tap", null);
        setOnTap(on_tap, true);

        // A null default, rather than optString's usual empty string, makes a missing event_type
        // map to a null enum instead of unknown.
        String event_type = json.optString("event_type", null);
        setEventType(event_type, true);

        String sensor_type = json.optString("sensor_type", null);
        setSensorType(sensor_type, true);

        setSensorSubtype(json.optInt("sensor_subtype", 0));

        this.deviceIdHash = json.optString("device_id_hash",null);
    }

    public int getEventId() {
        return eventId;
    }

    public boolean isMediaVideo() {
        return mediaIsVideo;
    }

    public boolean isMediaUploadPending() {
        return mediaUploadPending;
    }

    public OnTapAction getOnTapAction() {
        return onTapAction;
    }

    public String getOnTap() {
        return onTap;
    }

    /**
     * Keeps the raw string even when it matches no OnTapAction; a null or unrecognised value
     * leaves onTapAction at its previous value rather than clearing it. Matching ignores case,
     * e.g. "Open_Detail" becomes open_detail.
     */
    public void setOnTap(String onTap, boolean skipDirty) {
        OnTapAction prev = this.onTapAction;

        this.onTap = onTap;
        if(onTap != null) {
            onTap = onTap.toLowerCase(Locale.US);
            try {
                this.onTapAction = OnTapAction.valueOf(onTap);
            }
            catch(IllegalArgumentException e) {
                //too bad, we won't do anything with it
            }
        }

        // Dirty compares only the enum, so switching between two unrecognised strings, which both
        // leave the action unchanged, does not mark the event dirty.
        if(!skipDirty && prev != this.onTapAction) {
            setDirty(true);
        }
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Null maps to a null EventType and any unrecognised name to unknown, after lower-casing with
     * Locale.US so the result does not depend on the device locale, e.g. "SENSOR_TRIGGERED" gives
     * sensor_triggered.
     */
    public void setEventType(String eventType, boolean skipDirty) {
        EventType prev = this.eventType;

        this.eventTypeName = eventType;
        if(eventType == null) {
            this.eventType = null;
        }
        else {
            eventType = eventType.toLowerCase(Locale.US);
            try {
                this.eventType = EventType.valueOf(eventType);
            }
            catch(IllegalArgumentException e) {
                this.eventType = EventType.unknown;
            }
        }

        // The raw name is stored regardless, and only a change of the enum value marks the event
        // dirty; "foo" followed by "bar" both give unknown and leave it clean.
        if(!skipDirty && prev != this.eventType) {
            setDirty(true);
        }
    }

    public enum SensorType {
        motion,
        loud_sound,
        temperature,
        binary_sensor,
        unknown
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    /**
     * Same mapping as setEventType: null gives null, unrecognised names give unknown, and the
     * dirty flag follows the enum.
     */
    public void setSensorType(String sensorType, boolean skipDirty) {
        SensorType prev = this.sensorType;

        this.sensorTypeName = sensorType;
        if(sensorType == null) {
            this.sensorType = null;
        }
        else {
            sensorType = sensorType.toLowerCase(Locale.US);
            try {
                this.sensorType = SensorType.valueOf(sensorType);
            }
            catch(IllegalArgumentException e) {
                this.sensorType = SensorType.unknown;
            }
        }

        if(!skipDirty && prev != this.sensorType) {
            setDirty(true);
        }
    }

    public void setSensorSubtype(int subtype) {
        this.sensorSubtype = subtype;
    }

    public int getSensorSubtype() {
        return sensorSubtype;
    }

    /**
     * Converts the seconds in stamp to milliseconds, e.g. 60 becomes 60000; stamp must be non-null
     * here, as unboxing a null Long throws NullPointerException.
     */
    public long getTimeMillis() {
        return stamp * 1000L;
    }

    public Long getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getExtendedDescription() {
        return extendedDescription;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Starts from the system alert icon and overrides it only for panic, weather and
     * triggered-sensor events; every other type, including unknown, keeps the default. The event
     * type must be non-null, since switching on null throws NullPointerException.
     */
    public int getIconRes() {
        int iconRes = R.drawable.events_system_alert_icon;
        switch(getEventType()) {
            case panic_activated:
            case panic_deactivated:
            case weather:
                iconRes = R.drawable.events_announcement_icon;
                break;
            case sensor_triggered:
                iconRes = getSensorIconRes();
                break;
            //system alerts are set by the initializer as the default
        }
        return iconRes;
    }

    /**
     * A null sensor type and the unknown type both fall through to the system alert icon.
     */
    private int getSensorIconRes() {
        int iconRes = R.drawable.events_system_alert_icon;
        if(getSensorType() != null) {
            switch(getSensorType()) {
                case loud_sound:
                    iconRes = R.drawable.events_loud_noise_icon;
                    break;
                case motion:
                    iconRes = R.drawable.events_motion_icon;
                    break;
                case binary_sensor:
                    iconRes = getBinarySensorIconRes();
                    break;
                case temperature:
                    iconRes = R.drawable.events_temperature_icon;
                    break;
                //no default
            }
        }
        return iconRes;
    }

    private int getBinarySensorIconRes() {
        int iconRes;
        // Any subtype other than 20, 30, 40 and 50 gets the generic sensor icon, and 40 shares the
        // motion icon.
        switch(getSensorSubtype()) {
            case 20:
                iconRes = R.drawable.events_dws_icon;
                break;
            case 30:
                iconRes = R.drawable.events_flood_icon;
                break;
            case 40:
                iconRes = R.drawable.events_motion_icon;
                break;
            case 50:
                iconRes = R.drawable.events_smoke_icon;
                break;
            default:
                iconRes = R.drawable.events_sensor_icon;
                break;
        }
        return iconRes;
    }

    public int getBadgeIconRes() {
        // 0 stands for no badge, returned when the media is neither a video nor an upload still
        // pending.
        return isMediaVideo() || isMediaUploadPending() ? R.drawable.events_play_badge_icon : 0;
    }

    public int getColorRes() {
        // Color follows the icon from getIconRes, red by default. Example: a sensor_triggered
        // event from a binary_sensor with subtype 30 gets the flood icon and so yellow, while
        // piper_back_online gets the system alert icon and the device-off color.
        int iconRes = getIconRes();
        int colorRes = R.color.piper_security_red;
        switch(iconRes) {
            case R.drawable.events_dws_icon:
            case R.drawable.events_loud_noise_icon:
            case R.drawable.events_loud_sound_icon:
            case R.drawable.events_motion_icon:
            case R.drawable.events_sensor_icon:
            case R.drawable.events_smoke_icon:
            case R.drawable.events_flood_icon:
            case R.drawable.events_temperature_icon:
                colorRes = R.color.piper_notable_yellow;
                break;
            case R.drawable.events_announcement_icon:
            case R.drawable.events_piper_assist_icon:
                //nothing
                break;
            case R.drawable.events_system_alert_icon:
                if(getEventType() == EventType.zwave_battery_level
                        || getEventType() == EventType.piper_on_battery) {
                    // battery events stay red
                }
                else {
                    colorRes = R.color.piper_device_off;
                }
                break;
            // For any icon not listed above, only piper_on_battery keeps the red default.
            default:
                if(getEventType() == EventType.piper_on_battery) {
                    // keep this one red
                }
                else {
                    colorRes = R.color.piper_device_off;
                }
        }
        return colorRes;
    }

    /**
     * Convenience for code that works with java.util.Date.
     */
    public Date getDate() {
        // Same non-null stamp requirement as getTimeMillis.
        return new Date(getTimeMillis());
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        // The back-reference is set before storing, so a Media held here points back at this
        // event; passing null clears this event's media without touching the old Media's
        // back-reference.
        if(media != null) {
            media.setEvent(this);
        }
        this.media = media;
    }

    public String getDeviceIdHash() {
        return deviceIdHash;
    }

    @Override
    public String toString() {
        // Uses the device timestamp, which may be null, rather than stamp, so printing never needs
        // stamp to be set.
        return "Event[" + getDeviceTimestamp() + " : " + title + " : " + onTap + "]";
    }
}
