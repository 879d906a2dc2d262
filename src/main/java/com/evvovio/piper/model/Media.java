/*
 * Holds one media item's identifiers, type and file location read from JSON, plus an optional
 * linked event. readJson never touches the event, so it stays null until setEvent is called.
 */
package com.evvovio.piper.model;

import org.json.JSONObject;

/**
 * This class represents media items.
 */

public class Media implements JsonModel {
    private int mediaId;
    private String mediaIdHash;
    private int deviceId;
    private String type;
    private String location;
    private String fileName;
    private String path;
    private String created;

    private boolean enabled = true;
    private Event event;

    @Override
    public void readJson(JSONObject json) {
        mediaId = json.optInt("media_id");
        mediaIdHash = json.optString("media_id_hash");
        deviceId = json.optInt("device_id");
        type = json.optString("type");
        location = json.optString("location");
        fileName = json.optString("filename");
        path = json.optString("path");
        created = json.optString("created");
    }

    public String getMediaIdHash() {
        return mediaIdHash;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * Returns 0 when no event is linked, otherwise the event's time in milliseconds.
     */
    public long getEventTime() {
        Event e = getEvent();
        return (e == null) ? 0 : e.getTimeMillis();
    }

}
