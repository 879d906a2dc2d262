/*
 * Owns two EventsCache instances, position 0 for all events and 1 for recordings, and runs the
 * server requests that fill and change them. Each kind of request (refresh, mark read and delete)
 * has its own field, and a new request of that kind is ignored while one is pending; the finished
 * listener clears the field. Mark read and delete change the cache at once and notify its
 * listener, then refresh the loader after a successful post so the summary moves on. hasNewEvents,
 * loadMore and syncCache compare summary totals with cached counts and reload with larger limits.
 */
package com.elnotra.piper.events;

import com.evvovio.piper.api.ApiRequest;
import com.evvovio.piper.api.ApiRequestFactory;
import com.evvovio.piper.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventsManager {

    private static final Logger LOG = LoggerFactory.getLogger(EventsManager.class);

    private ApiRequest<JSONObject> markReadRequest;
    private ApiRequest<JSONObject> deleteRequest;
    private ApiRequest<JSONArray> refreshRequest;

    private EventsLoader loader;
    /**
     * Positions are the tab indexes fragments pass in; any other position throws
     * ArrayIndexOutOfBoundsException.
     */
    private EventsCache[] caches = new EventsCache[2];
    private ApiRequestFactory apiClient;

    public EventsManager(ApiRequestFactory apiClient) {
        this.apiClient = apiClient;

        initCaches();
    }

    public void setLoader(EventsLoader loader) {
        this.loader = loader;
    }

    /**
     * Creating new caches discards the loaded events, tokens, limits and listeners of any previous
     * ones.
     */
    public void initCaches() {
        caches[0] = new EventsCache("/events2/all/limit/{limit}");
        caches[1] = new EventsCache("/events2/recordings/limit/{limit}");
    }

    public int[] getCounts(int pos) {
        return caches[pos].getSelectedCounts();
    }

    /**
     * Marks every flagged event, clears its flag and collects its id before posting. The listener
     * is notified while the post is still running.
     */
    public void markRead(int pos, boolean read) {
        // While a request is pending, the whole call is skipped and the flags stay set.
        if (markReadRequest != null) {
            LOG.debug("ignoring markSelectedItemsRead. request in progress");
            return;
        }

        final EventsCache cache = caches[pos];
        List<Event> selected = cache.getSelectedEvents();
        List<Integer> ids = new ArrayList<Integer>(selected.size());
        for (Event event : selected) {
            cache.markEvent(event, read);
            ids.add(event.getEventId());
        }

        markReadRequest = postEventIds(ids, "/events2/read");
        markReadRequest.setFinishedListener(new ApiRequest.RequestFinishedListener<JSONObject>() {
            @Override
            public void onFinished(Exception error, JSONObject result) {
                markReadRequest = null;
                if (error != null) {
                    LOG.error("error during markEventsRequest: {}", error.getMessage());
                } else {
                    // After a successful post the loader refreshes, so server counts such as the
                    // unread total update.
                    notifyLoaderChanged();
                }
            }
        });
        cache.notifyListener();
    }

    public void deleteEvents(int pos) {
        if (deleteRequest != null) {
            LOG.debug("ignoring deleteEvents. request in progress");
            return;
        }

        final EventsCache cache = caches[pos];
        List<Event> selected = cache.getSelectedEvents();
        List<Integer> ids = new ArrayList<Integer>(selected.size());
        // Each flagged event leaves the cache here, before the server confirms the delete.
        for (Event event : selected) {
            cache.deleteEvent(event);
            ids.add(event.getEventId());
        }

        deleteRequest = postEventIds(ids, "/events2/deleted");
        deleteRequest.setFinishedListener(new ApiRequest.RequestFinishedListener<JSONObject>() {
            @Override
            public void onFinished(Exception error, JSONObject result) {
                deleteRequest = null;
                if (error != null) {
                    LOG.error("error during delete events request: {}", error.getMessage());
                } else {
                    notifyLoaderChanged();
                }
            }
        });
        cache.notifyListener();
    }

    protected void notifyLoaderChanged() {
        loader.refresh();
    }

    /**
     * Returns true only when a GET was started. The token is stored only on success through
     * updateFromJson, so after a failed request the cache still reports a changed token and the
     * next call retries.
     */
    public boolean refreshCache(int pos, final String statsToken) {
        if (refreshRequest != null) {
            LOG.debug("ignoring refreshEventsCache. request in progress");
            return false;
        }

        final EventsCache cache = caches[pos];
        if (!cache.isEtagChanged(statsToken)) {
            return false;
        }

        refreshRequest = apiClient.arrayRequest(cache.getPath(), "GET");
        refreshRequest.setFinishedListener(new ApiRequest.RequestFinishedListener<JSONArray>() {
            @Override
            public void onFinished(Exception error, JSONArray result) {
                refreshRequest = null;
                if (error != null) {
                    LOG.error("error during events request");
                } else {
                    cache.updateFromJson(result, statsToken);
                    cache.notifyListener();
                }
            }
        });
        return true;
    }

    public ApiRequest<JSONObject> postEventIds(List<Integer> eventIds, String path) {
        Map<String, Object> args = new HashMap<String, Object>();

        JSONArray array = new JSONArray();
        for (Integer eventId : eventIds) {
            // Ids are sent as strings inside the "event_ids" array.
            array.put(String.valueOf(eventId));
        }

        args.put("event_ids", array);
        args.put("value", 1);
        return apiClient.objectRequest(path, "POST", args);
    }

    /**
     * Clearing the fields lets the next refresh or delete start instead of being ignored.
     */
    public void cancelRequests() {
        if (refreshRequest != null) {
            LOG.debug("canceling get events request");
            refreshRequest.cancel();
            refreshRequest = null;
        }

        if (deleteRequest != null) {
            LOG.debug("canceling delete events request");
            deleteRequest.cancel();
            deleteRequest = null;
        }
    }

    public EventsCache getCache(int pos) {
        return caches[pos];
    }

    /**
     * Position 0 compares the summary's total and position 1 its recordings total; a total of 150
     * against 100 cached gives true. A null summary gives false.
     */
    public boolean hasNewEvents(int pos, EventsSummary summary) {
        boolean result = false;
        if (summary != null) {
            int serverCount = 0;
            switch (pos) {
                case 0:
                    serverCount = summary.getTotal();
                    break;
                case 1:
                    serverCount = summary.getTotalRecordings();
                    break;
            }
            if (serverCount > caches[pos].getEventCount()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The cleared token forces refreshCache past its token check. If a refresh is already running,
     * the call is ignored, but the larger limit still applies to the next refresh.
     */
    public void loadMore(int pos, String eventStatsToken) {
        caches[pos].increaseLimit();
        caches[pos].clearEtag();
        refreshCache(pos, eventStatsToken);
    }

    public boolean syncCache(int pos, EventsSummary summary) {
        EventsCache cache = caches[pos];
        // The maximum limit is set even when no reload follows, so later refreshes ask for 2000
        // events.
        cache.setMaxLimit();
        if (hasNewEvents(pos, summary)) {
            cache.clearEtag();
            // describe() yields a token of the same form as the loader's, so a later refresh with
            // that loader token is skipped.
            refreshCache(pos, summary.describe());
            return true;
        }
        return false;
    }


    /**
     * Null until setLoader has been called.
     */
    public Event getCurrentEvent() {
        return loader == null ? null : loader.getCurrentEvent();
    }

}
