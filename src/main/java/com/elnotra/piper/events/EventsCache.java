/*
 * Holds one list of events loaded from a path whose "{limit}" placeholder is filled with a page
 * size that can grow, plus the token the list was last loaded with. A caller checks isEtagChanged,
 * fetches getPath, then passes the JSON array and token to updateFromJson. That method rebuilds
 * the list and carries the updated flag over by event id. Selection is the updated flag on each
 * Event: getSelectedEvents and getSelectedCounts read it, and markEvent and deleteEvent clear it.
 * The single Listener hears of changes only when notifyListener is called.
 */
package com.elnotra.piper.events;

import com.evvovio.piper.model.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EventsCache holds the list of all Events, as well as all the metadata about the current
 * list and how it relates to the server. It is a stateful object: the state of each entry can
 * be changed by the app. The state for each entry may or may not be present in the server
 * response, and so it needs maintained and managed.
 */
public class EventsCache {

    private static final Logger LOG = LoggerFactory.getLogger(EventsCache.class);

    private List<Event> events = new ArrayList<Event>();

    private final String pathTemplate;
    /**
     * Null after clearEtag or before any load, which makes isEtagChanged report a change for any
     * argument.
     */
    private String etag;
    private boolean loaded;
    /**
     * Grows by 100 per increaseLimit, so two calls give 300; setMaxLimit sets it straight to 2000.
     */
    private int limit = 100;
    private Listener listener;

    public EventsCache(String pathTemplate) {
        if (pathTemplate == null) {
            throw new NullPointerException("EventsCache cannot be created with a null pathTemplate");
        }
        this.pathTemplate = pathTemplate;
    }

    public String getPath() {
        // With the template "/x/limit/{limit}" and a limit of 200 this returns "/x/limit/200".
        return pathTemplate.replace("{limit}", String.valueOf(limit));
    }

    public void increaseLimit() {
        limit += 100;
    }

    public void setMaxLimit() {
        this.limit = 2000;
    }

    public void clearEtag() {
        etag = null;
    }

    public int getEventCount() {
        return events.size();
    }

    public List<Event> getSelectedEvents() {
        List<Event> selected = new ArrayList<Event>();
        for (Event event : events) {
            if (event.isUpdated()) {
                selected.add(event);
            }
        }
        return selected;
    }

    /**
     * Index 0 counts flagged events. Index 1 counts the flagged events that are video or have a
     * pending upload. An empty list gives {0, 0}.
     */
    public int[] getSelectedCounts() {
        int[] counts = new int[]{0, 0};
        for (Event event : events) {
            if (event.isUpdated()) {
                counts[0]++;
                if (event.isMediaVideo() || event.isMediaUploadPending()) {
                    counts[1]++;
                }
            }
        }
        return counts;
    }

    public void updateFromJson(JSONArray array, String etag) {
        // Ids flagged before the rebuild are saved first, because every Event is replaced by a
        // freshly parsed one and the flag would otherwise be lost.
        List<Event> updated = getSelectedEvents();
        HashSet<Integer> updatedIds = new HashSet<Integer>(updated.size());
        for (Event event : updated) {
            updatedIds.add(event.getEventId());
        }
        events.clear();
        for (int i = 0, size = array.length(); i < size; i++) {
            Event element = new Event();
            // Entries that are not JSON objects are logged and dropped, so the list can end up
            // shorter than the array.
            if (array.optJSONObject(i) != null) {
                element.readJson(array.optJSONObject(i));
                events.add(element);
                if (updatedIds.contains(element.getEventId())) {
                    element.setUpdated(true);
                }
            } else {
                LOG.error("error parsing array index {}. value: {}", i, array.opt(i));
            }
        }
        loaded = true;
        // A null token keeps the previous one, so later comparisons still use the older value.
        if (etag != null) {
            this.etag = etag;
        }
    }

    public void markEvent(Event event, boolean read) {
        event.setRead(read);
        event.setUpdated(false);
    }

    public void deleteEvent(Event event) {
        events.remove(event);
        event.setSelected(true);
        event.setUpdated(false);
    }

    public Collection<Event> copyEvents() {
        return new ArrayList<Event>(events);
    }

    protected void notifyListener() {
        if (listener != null) {
            listener.onCacheUpdated();
        }
    }

    public boolean isEtagChanged(String etag) {
        // A stored "a" compared with "a" gives false; any other argument, or a cleared token,
        // gives true.
        return this.etag == null || !this.etag.equals(etag);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onCacheUpdated();
    }


}
